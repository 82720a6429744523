package com.Allabex.Model;

import com.Allabex.AllabexMaps;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * ID is the primary key type of the subclass, and getDao() returns a DAO keyed by it.
 */
abstract public class BaseModel<ID> {

    /**
     * The method called when object needs to remove itself and any children from the database
     */
    public abstract void delete();

    /**
     * Refresh it's data from the database.
     */
    public void refresh(){
        DatabaseHelper.refresh(this);
    }

    /**
     * Writes all mapped fields of this object to the row with its id.
     */
    public void update() {
        DatabaseHelper.update(this);
    }

    /**
     * Checks whether this object exists in the database.
     *
     * @return true if the object exists in database, else false
     */
    public boolean exists(){
       return DatabaseHelper.exists(this);
    }

    public <D extends Dao<?, ID>> D getDao() throws SQLException {
        Dao<?, ?> dao = AllabexMaps.getCurrentInstance().getDBHelper().getDao(getClass());
        // Unchecked cast: the caller chooses D, and a mismatched D fails only when the DAO is
        // used.
        return (D) dao;
    }

}
