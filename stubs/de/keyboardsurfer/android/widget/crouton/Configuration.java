// Stand-in for the Crouton library's Configuration (served version lacks setTopMargin): how long and where a Crouton shows.
package de.keyboardsurfer.android.widget.crouton;

public class Configuration {
	public static final int DURATION_INFINITE = -1;
	public static final int DURATION_SHORT = 3000;
	public static final int DURATION_LONG = 5000;

	public static final Configuration DEFAULT = new Builder().build();

	final int durationInMilliseconds;
	final int topMargin;

	private Configuration(Builder builder) {
		this.durationInMilliseconds = builder.durationInMilliseconds;
		this.topMargin = builder.topMargin;
	}

	public static class Builder {
		private int durationInMilliseconds = DURATION_SHORT;
		private int topMargin;

		/** Milliseconds the bar stays; DURATION_INFINITE keeps it until hide(). */
		public Builder setDuration(int duration) {
			this.durationInMilliseconds = duration;
			return this;
		}

		/** Pixels between the top of the content and the bar. */
		public Builder setTopMargin(int topMargin) {
			this.topMargin = topMargin;
			return this;
		}

		public Configuration build() {
			return new Configuration(this);
		}
	}
}
