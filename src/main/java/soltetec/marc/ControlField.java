package soltetec.marc;

/**
 * Represents a MARC control field (tags 001 to 009): a tag and its data, with no indicators or
 * subfields.
 */
public class ControlField {

    private String tag;
    private String data;

    public ControlField(String tag, String data) {
        this.tag = tag;
        this.data = data;
    }

    public String getTag() {
        return tag;
    }

    public String getData() {
        return data;
    }
}
