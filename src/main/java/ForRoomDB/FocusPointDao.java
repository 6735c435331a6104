package ForRoomDB;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import focus.FocusPoint;

@Dao
public interface FocusPointDao {
    @Query("SELECT * FROM FocusPoint")
    List<FocusPoint> getAll();

    /** stores the point, replacing the one of the same name */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void updateFocusPoint(FocusPoint point);

    @Delete
    void deleteFocusPoint(FocusPoint point);
}
