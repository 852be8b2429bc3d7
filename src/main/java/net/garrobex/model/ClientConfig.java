package net.garrobex.model;

/**
 * The account a recognizer signs its requests for. secretKey and token are kept as given; the
 * signer holds the key that is actually used.
 */
public class ClientConfig {
    private final int appId;
    private final int projectId;
    private final String secretId;
    private final String secretKey;
    private final String token;

    /**
     * WssTask puts appId in the URL path and projectId in the signed query.
     */
    public ClientConfig(int appId, int projectId, String secretId, String secretKey, String token) {
        this.appId = appId;
        this.projectId = projectId;
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.token = token;
    }

    public int getAppId() {
        return appId;
    }

    public int getProjectId() {
        return projectId;
    }

    /**
     * Sent as the secretid parameter of every signed request.
     */
    public String getSecretId() {
        return secretId;
    }
}
