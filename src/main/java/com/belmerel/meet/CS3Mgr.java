/*
 * Keeps one shared set of AWS clients for S3 work and builds the names and paths that go with
 * them. setup must run first: it creates the Cognito credentials provider, the S3 client built on
 * it and the TransferUtility that wraps that client, all of which later calls read. Objects are
 * stored as "region;filename" paths, where the region is the one saved in preferences or the
 * configured default. Those paths are turned into bucket names and content URIs, and upload sends
 * local files to the usr folder of a region's bucket.
 */
package com.belmerel.meet;

import android.content.Context;
import android.net.Uri;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectRequest;

import java.io.File;

import static junit.framework.Assert.assertNotNull;

public class CS3Mgr {
	// class singleton initialization
	private static class Singleton {
		/**
		 * The JVM initializes the holder class once, on the first getInstance call, so every
		 * caller gets this same instance.
		 */
		private static final CS3Mgr INSTANCE = new CS3Mgr();
	}

	public static CS3Mgr getInstance() {
		return Singleton.INSTANCE;
	}

	// member vars
	private CognitoCachingCredentialsProvider provider;
	/**
	 * Shared by deleteFile and upload, and upload changes its region on each call.
	 */
	private AmazonS3 s3Client;
	private TransferUtility transferUtility;

	// constructor
	private CS3Mgr() { }

	public void setup(Context context) {
		assertNotNull(context);
		Context appContext = context.getApplicationContext();
		assertNotNull(appContext);

		// Makes the AWS SDK sign S3 requests with Signature Version 4. It is set before the S3
		// client is built in this method.
		System.setProperty("com.amazonaws.services.s3.enableV4", "true");
		
		provider = new CognitoCachingCredentialsProvider(
				appContext, 
				"YOUR_IDENTITY_POOL_ID", // Identity Pool ID
				CConfig.COGNITO_REGION
				);
		assertNotNull(provider);
		if (CConfig.COGNITO_ENDPOINT != null) {
			AmazonCognitoIdentityClient cognitoClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials());
			cognitoClient.setRegion(Region.getRegion(CConfig.COGNITO_REGION));
			cognitoClient.setEndpoint(CConfig.COGNITO_ENDPOINT);
			// Rebuilds the provider around a Cognito client that points at the custom endpoint,
			// reusing the identity pool id from the first provider.
			provider = new CognitoCachingCredentialsProvider(appContext, null, provider.getIdentityPoolId(), null, null, cognitoClient, null);
		}

		s3Client = new AmazonS3Client(provider);
		assertNotNull(s3Client);
		if (CConfig.S3_ENDPOINT != null) {
			s3Client.setEndpoint(CConfig.S3_ENDPOINT);
			// With a custom endpoint, path-style access puts the bucket name in the URL path
			// instead of the host name.
			s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		}

		transferUtility = new TransferUtility(s3Client, appContext);
		assertNotNull(transferUtility);
	}
	
	public TransferUtility getTransferUtility() {
		assertNotNull(transferUtility);
		return transferUtility;
	}

	public String getBucketName(String regionName) {
		assertNotNull(regionName);
		// For example, region "eu-west-1" gives the configured prefix followed by "-eu-west-1".
		return CConfig.S3_BUCKET_NAME_PREFIX + '-' + regionName;
	}
	
	public String getRegionNameWithBucketName(String bucketName) {
		assertNotNull(bucketName);
		
		// search regions
		for (Regions region: CConfig.S3_REGIONS) {
			// The first region in S3_REGIONS whose name ends the bucket name wins, so
			// "prefix-us-east-1" yields "us-east-1".
			if (bucketName.endsWith(region.getName())) {
				return region.getName();
			}
		}
		
		// default - best region
		return getBestRegionName();
	}
	
	public String getS3Path(String filename) {
		assertNotNull(filename);
		return getBestRegionName() + ';' + filename;
	}

	public String getS3Path(String regionName, String filename) {
	    assertNotNull(filename);
	    // A null or empty region falls back to the best region, so the path always has a region
	    // part before the ';'.
	    String s = (CUtil.isEmptyString(regionName)) ? getBestRegionName() : regionName;
	    return s + ';' + filename;
	}

	public String getBestRegionName() {
		String bestRegionName = CPrefs.get("bestRegionName", (String) null);

		// default
		if (CUtil.isEmptyString(bestRegionName)) {
			bestRegionName = CConfig.DEFAULT_S3_REGION.getName();
		}
		
		return bestRegionName;
	}

	public String getBestBucketName() {
		String bestRegionName = getBestRegionName();
		return getBucketName(bestRegionName);
	}
	
	
	// usr=user generated content, sys=system-generated content
	public String getCfUri(String usrsys, String s3Path) {
		assertNotNull(usrsys);
		assertNotNull(s3Path);

		// The -1 limit keeps trailing empty parts: "us-east-1;a.jpg" gives two parts, while a path
		// with no ';' gives one part and returns null. Any parts after the second are ignored.
		String[] strings = s3Path.split(";", -1);
		if (strings.length < 2) {
			return null;
		}

		String regionName = strings[0];
		String filename = strings[1];
		
		// CF_URI_PREFIX is a format string that takes the region name, so "us-east-1;a.jpg" with
		// "usr" gives that prefix followed by "/usr/a.jpg".
		String prefix = String.format(CConfig.CF_URI_PREFIX, regionName);
		return prefix + '/' + usrsys + '/' + filename;
	}

	// usr=user generated content
	public String getCfUsrUri(String s3Path) {
		return getCfUri("usr", s3Path);
	}

	// sys=system-generated content
	public String getCfSysUri(String s3Path) {
		return getCfUri("sys", s3Path);
	}

	public void deleteFile(String bucketName, String key) {
	    try {
		    DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(bucketName, key);
			s3Client.deleteObject(deleteObjectRequest);
		} catch (Exception exception) {
			// failures are ignored
		}
	}
	
    public TransferObserver upload(String regionName, String filename, Uri uri) {
        // Only the path part of the Uri is used, as a local file path.
        File file = new File(uri.getPath());
        return upload(regionName, filename, file);
    }

    public TransferObserver upload(String regionName, String filename, String path) {
        File file = new File(path);
        return upload(regionName, filename, file);
    }

	// uploads a file into the usr folder of the region's bucket, publicly readable
	public TransferObserver upload(String regionName, String filename, File file) {
		assertNotNull(regionName);
		assertNotNull(filename);
		assertNotNull(file);
		assertNotNull(transferUtility);

		TransferObserver transferObserver = null;

        // A missing file yields null rather than an observer, so callers must check for null.
        if (!file.exists()) {
            return transferObserver;
        }

        // The region is reset on every upload. The custom endpoint is set again after it so that
        // it stays in use for the upload.
        s3Client.setRegion(Region.getRegion(Regions.fromName(regionName)));
        if (CConfig.S3_ENDPOINT != null) {
            s3Client.setEndpoint(CConfig.S3_ENDPOINT);
        }
		String s3key = String.format("%s/%s", "usr", filename);
		transferObserver = transferUtility.upload(
				getBucketName(regionName),    /* The bucket to upload to */
				s3key,                        /* The key for the uploaded object */
				file,                         /* The file where the data to upload exists */
				CannedAccessControlList.PublicRead  /* read access */
				);

		return transferObserver;
	}
}
