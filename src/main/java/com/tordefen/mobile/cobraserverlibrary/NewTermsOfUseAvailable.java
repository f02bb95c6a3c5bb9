package com.tordefen.mobile.cobraserverlibrary;

/**
 * A network exception carrying what is needed to show and accept new terms of use: the terms
 * version, a temporary token and a username.
 */
public class NewTermsOfUseAvailable extends CobraNetworkException {

    /**
     * Fields start as empty strings rather than null. The setters can still store null.
     */
    private String termsOfUseVersion = "";
    private String temporaryToken = "";
    private String temporaryUsername = "";

    /**
     * Defaults to false until set.
     */
    private boolean alreadyAccepted = false;

    /**
     * Instantiates a new new terms of use available.
     *
     * @param errCode
     *            the error code
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public NewTermsOfUseAvailable(int errCode, String detailMessage, Throwable throwable) {
        super(errCode, detailMessage, throwable);

    }

    /**
     * Gets the terms of use version.
     *
     * @return the terms of use version
     */
    public String getTermsOfUseVersion() {
        return termsOfUseVersion;
    }

    /**
     * Sets the terms of use version.
     *
     * @param termsOfUseVersion
     *            the new terms of use version
     */
    public void setTermsOfUseVersion(String termsOfUseVersion) {
        this.termsOfUseVersion = termsOfUseVersion;
    }

    /**
     * Gets the temporary token.
     *
     * @return the temporary token
     */
    public String getTemporaryToken() {
        return temporaryToken;
    }

    /**
     * Sets the temporary token.
     *
     * @param temporaryToken
     *            the new temporary token
     */
    public void setTemporaryToken(String temporaryToken) {
        this.temporaryToken = temporaryToken;
    }

    /**
     * Checks if is already accepted.
     *
     * @return true, if is already accepted
     */
    public boolean isAlreadyAccepted() {
        return alreadyAccepted;
    }

    /**
     * Sets the already accepted.
     *
     * @param alreadyAccepted
     *            the new already accepted
     */
    public void setAlreadyAccepted(boolean alreadyAccepted) {
        this.alreadyAccepted = alreadyAccepted;
    }

    public String getTemporaryUsername() {
        return temporaryUsername;
    }

    public void setTemporaryUsername(String temporaryUsername) {
        this.temporaryUsername = temporaryUsername;
    }

}
