package soltetec.marc;

/**
 * Represents a MARC subfield of a data field: a one-character code and its data.
 */
public class Subfield {

    private char code;
    private String data;

    public Subfield(char code, String data) {
        this.code = code;
        this.data = data;
    }

    public char getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
