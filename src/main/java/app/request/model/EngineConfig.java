/*
 * Names a recognition model and its resource type for a request; RecognizeRequest.Builder's
 * default is model "16k_0" with resType 1. The fields have no setters, so an instance never
 * changes.
 */
package app.request.model;

public class EngineConfig {
    private String modelName;
    private int resType;
    /**
     * No constructor argument sets subServiceType, so it is always 1.
     */
    private int subServiceType = 1;

    @Deprecated
    public EngineConfig(String modelName, int channelCount, int resType) {
        this.modelName = modelName;
        this.resType = resType;
    }

    public String getModelName() {
        return modelName;
    }

    public int getResType() {
        return resType;
    }

    public int getSubServiceType() {
        return subServiceType;
    }
}
