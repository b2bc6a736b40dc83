package upload;

/** A value to store on the account's server (private XML storage) and then on the account. */
public class UploadRequest {
    private final String value;

    public UploadRequest(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
