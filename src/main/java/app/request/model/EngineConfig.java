package app.request.model;

public class EngineConfig {
    private String modelName;
    private int sampleRate;
    /**
     * No constructor argument sets version, so it is always 1.
     */
    private int version = 1;

    @Deprecated
    public EngineConfig(String modelName, int channelCount, int sampleRate) {
        this.modelName = modelName;
        this.sampleRate = sampleRate;
    }

    public String getModelName() {
        return modelName;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getVersion() {
        return version;
    }
}
