package save;

/** The file chosen in SaveDialog. */
public class SaveResult {
    public String path;
    public String folder;
    public String name;
    public int length;
}
