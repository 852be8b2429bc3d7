/*
 * Lists the built-in models. getValue supplies the model name, so EngineModelType16K gives
 * "16k_0", the builder's default.
 */
package app.request.model;

public enum EngineModelType {

	/**8KHZ通用模型*/
	EngineModelType8K(0,"8k_0"),
	/**16KHZ通用模型*/
	EngineModelType16K(1, "16k_0"),
	/**16KHZ英文模型*/
	EngineModelType16KEN(2, "16k_en");

	private String value;
	EngineModelType( int i , String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
