package focus;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A focus (aiming) point; its name is its key.
 */
@Entity
public class FocusPoint {
    @PrimaryKey
    @NonNull
    public String name;
    public int x;
    public int y;
    public int nz;

    public FocusPoint(@NonNull String name) {
        this.name = name;
    }
}
