package app.request;

import audio.record.AudioSource;
import app.request.model.EngineConfig;
import app.request.model.EngineModelType;

/**
 * Every request is sent with message type 0.
 */
public class RecognizeRequest  extends BaseMessage {


	private String appKey;
	private EngineConfig engineModel;
	private int startTimeout;
	private int silenceTimeout;
	private int maxDuration;
	private int vadEnabled;
	private String language;
	private int sampleRate;
	private int channelCount;
	private AudioSource audioSource;

	/**
	 * Ten parameters are passed by position, and several neighbouring ints share a type. A swapped
	 * argument here or in build() still compiles.
	 */
	public RecognizeRequest(String appKey, EngineConfig engineModel, AudioSource audioSource, int startTimeout, int silenceTimeout, int maxDuration, int vadEnabled, String language, int sampleRate, int channelCount) {
		super(0);
		this.audioSource = audioSource;
		this.appKey = appKey;
		this.engineModel = engineModel;
		this.startTimeout = startTimeout;
		this.silenceTimeout = silenceTimeout;
		this.maxDuration = maxDuration;
		this.vadEnabled = vadEnabled;
		this.language = language;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
	}

	public int getVadEnabled() {
		return vadEnabled;
	}

	public EngineConfig getEngineModel() {
		return engineModel;
	}

	public int getStartTimeout() {
		return startTimeout;
	}

	public int getSilenceTimeout() {
		return silenceTimeout;
	}

	public int getMaxDuration() {
		return maxDuration;
	}

	public String getLanguage() {
		return language;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public AudioSource getAudioSource() {
		return audioSource;
	}

	public String getAppKey() {
		return appKey;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public static class Builder {
		int startTimeout;
		int silenceTimeout;
		int maxDuration;
		int channelCount;
		/**
		 * Unset ints stay 0 and unset references stay null. That covers startTimeout,
		 * silenceTimeout, maxDuration, channelCount, appKey, language and audioSource.
		 */
		int vadEnabled = 1;
		int sampleRate = 1;
		AudioSource audioSource;
		String appKey;
		/**
		 * The default model is "16k_0" with sample rate 1. All requests built from one builder
		 * share this one EngineConfig instance.
		 */
		EngineConfig engineModel = new EngineConfig(EngineModelType.EngineModelType16K.getValue(), 0, 1);
		String language ;

		public Builder() {
		}

		/**
		 * Each call builds a new request with its own nonce, timestamp and uuidHash, so the
		 * builder can be reused.
		 */
		public RecognizeRequest build() {
			return new RecognizeRequest(appKey, engineModel, audioSource, startTimeout, silenceTimeout, maxDuration, vadEnabled, language, sampleRate, channelCount);
		}

			public Builder setAudioSource(AudioSource audioSource) {
			this.audioSource = audioSource;
			return this;
		}

			public Builder setVadEnabled(int vadEnabled) {
			this.vadEnabled = vadEnabled;
			return this;
		}

			public Builder setStartTimeout(int startTimeout) {
			this.startTimeout = startTimeout;
			return this;
		}

			public Builder setSilenceTimeout(int silenceTimeout) {
			this.silenceTimeout = silenceTimeout;
			return this;
		}

			public Builder setMaxDuration(int maxDuration) {
			this.maxDuration = maxDuration;
			return this;
		}

			public Builder setSampleRate(int sampleRate) {
			this.sampleRate = sampleRate;
			return this;
		}

			public Builder setEngineModel(EngineConfig engineModel) {
			this.engineModel = engineModel;
			return this;
		}

			public Builder setAppKey(String appKey) {
			this.appKey = appKey;
			return this;
		}

			public Builder setLanguage(String language) {
			this.language = language;
			return this;
		}

			public Builder setChannelCount(int channelCount) {
			this.channelCount = channelCount;
			return this;
		}

	}
}
