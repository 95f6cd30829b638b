package club.qualatra.callcontrolfree.util;

/**
 * The result of an in-app billing operation: the store's response code
 * (0 is OK) and a message saying what happened.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** True when the response is BILLING_RESPONSE_RESULT_OK. */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
