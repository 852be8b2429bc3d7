/*
 * Describes one recognition request: the recognizer options, the application key and the audio
 * source. Requests are normally made through Builder, whose build() passes the builder's current
 * fields to the constructor; the BaseMessage part then stamps a fresh timestamp, nonce and
 * uuidHash on each request. The request has no setters, so its options are fixed once it is built.
 */
package app.request;

import audio.record.AudioSource;
import app.request.model.EngineConfig;
import app.request.model.EngineModelType;

public class RecognizeRequest  extends BaseMessage {


	private String appKey;
	private EngineConfig engineModel;
	private int filterDirty;
	private int filterModal;
	private int filterPunc;
	private int convertNumMode;
	private String hotwordId;
	private int needVad;
	private int vadSilenceTime;
	private AudioSource audioSource;

	/**
	 * The positional parameters include several ints with similar meanings, and build() must pass
	 * them in exactly this order; swapping filterDirty and filterPunc, for example, would still
	 * compile.
	 */
	public RecognizeRequest(String appKey, EngineConfig engineModel, AudioSource audioSource, int filterDirty, int filterModal, int filterPunc, int convertNumMode, String hotwordId, int needVad, int vadSilenceTime) {
		// Every recognition request uses message type 0.
		super(0);
		this.audioSource = audioSource;
		this.appKey = appKey;
		this.engineModel = engineModel;
		this.filterDirty = filterDirty;
		this.filterModal = filterModal;
		this.filterPunc = filterPunc;
		this.convertNumMode = convertNumMode;
		this.hotwordId = hotwordId;
		this.needVad = needVad;
		this.vadSilenceTime = vadSilenceTime;
	}

	public int getConvertNumMode() {
		return convertNumMode;
	}

	public EngineConfig getEngineModel() {
		return engineModel;
	}

	public int getFilterDirty() {
		return filterDirty;
	}

	public int getFilterModal() {
		return filterModal;
	}

	public int getFilterPunc() {
		return filterPunc;
	}

	public String getHotwordId() {
		return hotwordId;
	}

	public int getNeedVad() {
		return needVad;
	}

	public AudioSource getAudioSource() {
		return audioSource;
	}

	public String getAppKey() {
		return appKey;
	}

	public int getVadSilenceTime() {
		return vadSilenceTime;
	}

	/**
	 * The builder stays mutable and build() does not reset it, so one builder can produce a series
	 * of requests that differ only in the fields changed between calls.
	 */
	public static class Builder {
		int filterDirty;
		int filterModal;
		int filterPunc;
		int vadSilenceTime;
		/**
		 * Unset ints stay 0 and unset references stay null. That covers filterDirty,
		 * filterModal, filterPunc, vadSilenceTime, appKey, hotwordId and audioSource.
		 */
		int convertNumMode = 1;
		int needVad = 1;
		AudioSource audioSource;
		String appKey;
		/**
		 * The default model is "16k_0" with res_type 1. All requests built from one builder
		 * share this one EngineConfig instance.
		 */
		EngineConfig engineModel = new EngineConfig(EngineModelType.EngineModelType16K.getValue(), 0, 1);
		String hotwordId ;

		public Builder() {
		}

		/**
		 * No checks run here: a null appKey, audioSource or engineModel goes straight into the
		 * request. Each call yields a distinct request with its own nonce and timestamp.
		 */
		public RecognizeRequest build() {
			return new RecognizeRequest(appKey, engineModel, audioSource, filterDirty, filterModal, filterPunc, convertNumMode, hotwordId, needVad, vadSilenceTime);
		}

			public Builder setAudioSource(AudioSource audioSource) {
			this.audioSource = audioSource;
			return this;
		}

			public Builder setConvertNumMode(int convertNumMode) {
			this.convertNumMode = convertNumMode;
			return this;
		}

			public Builder setFilterDirty(int filterDirty) {
			this.filterDirty = filterDirty;
			return this;
		}

			public Builder setFilterModal(int filterModal) {
			this.filterModal = filterModal;
			return this;
		}

			public Builder setFilterPunc(int filterPunc) {
			this.filterPunc = filterPunc;
			return this;
		}

			public Builder setNeedVad(int needVad) {
			this.needVad = needVad;
			return this;
		}

			/**
			 * Replaces the shared default, and a null is stored as given.
			 */
			public Builder setEngineModel(EngineConfig engineModel) {
			this.engineModel = engineModel;
			return this;
		}

			public Builder setAppKey(String appKey) {
			this.appKey = appKey;
			return this;
		}

			public Builder setHotwordId(String hotwordId) {
			this.hotwordId = hotwordId;
			return this;
		}

			public Builder setVadSilenceTime(int vadSilenceTime) {
			this.vadSilenceTime = vadSilenceTime;
			return this;
		}

	}
}
