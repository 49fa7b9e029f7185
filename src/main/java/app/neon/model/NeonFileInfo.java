package app.neon.model;

import java.util.List;

public interface NeonFileInfo {
    boolean isEnabled();
    boolean isLocked();
    boolean isActive();
    String getName();
    FileStatus getStatus();
    String getPath();
    long getSize();
    byte[] getData();

    /**
     * Raw List: the element type is not stated, so items need a cast.
     */
    List getItems();
}
