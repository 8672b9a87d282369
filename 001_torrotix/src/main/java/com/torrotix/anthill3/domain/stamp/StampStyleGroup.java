/*
 * A persistent, named group of stamp styles that keeps its members in an ordered list. The list is
 * loaded lazily: empty for a new group, otherwise from StampStyleFactory. The add, remove and move
 * methods keep each style's seq equal to its index in that list. Storing the group also stores its
 * new styles, deleting it deletes every style first, and reads hand out array copies taken under
 * the group's lock.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StampStyleGroup 
    extends AbstractPersistent 
{
    
    /**
     * Generated Serial Version UID
     */
    private static final long serialVersionUID = 2410198884246256582L;

    private String name = null;
    private String description = null;
    /**
     * Null means not loaded yet; initStampStyleSet fills it before any method reads it.
     */
    private List<StampStyle> stampStyleList = null;

    public StampStyleGroup() {
        super();
    }

    public StampStyleGroup(boolean isNew) {
        super(isNew);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        setDirty();
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * Lazily loads the list of stamp styles for this group.
     */
    protected synchronized void initStampStyleSet() {
        if (stampStyleList == null) {
            // A new group has nothing stored, so it starts empty without a query.
            if (isNew()) {
                stampStyleList = new ArrayList<StampStyle>();
            }
            else {
                try {
                    // call the factory
                    stampStyleList = new ArrayList<StampStyle>();
                    StampStyle[] result = StampStyleFactory.getInstance().restoreAllForStampStyleGroup(this);
                    for (StampStyle stampStyle : result) {
                        stampStyleList.add(stampStyle);
                    }
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }

    public synchronized void addStampStyle(StampStyle stampStyle) {
        initStampStyleSet();
        // A style already in the list, as judged by contains, is ignored, keeping its seq and
        // group unchanged.
        if (!stampStyleList.contains(stampStyle)) {
            setDirty();
            // The new style's seq is the current size, so with styles at 0, 1 and 2 it gets 3,
            // which is also the index it lands at.
            stampStyle.setSeq(stampStyleList.size());
            stampStyleList.add(stampStyle);
            stampStyle.setStampStyleGroup(this);
        }
    }

    public synchronized void removeStampStyle(StampStyle stampStyle) {
        initStampStyleSet();
        if (stampStyleList.contains(stampStyle)) {
            setDirty();
            int index = stampStyleList.indexOf(stampStyle);
            stampStyleList.remove(stampStyle);
            stampStyle.delete();
            // Renumbers the styles that moved down one slot; removing B from A0, B1, C2 leaves A0,
            // C1.
            for (int i = index; i < stampStyleList.size(); i++) {
                stampStyleList.get(i).setSeq(i);
            }
        }
    }

    public synchronized void moveStampStyleUp(StampStyle style) {
        initStampStyleSet();
        int index = stampStyleList.indexOf(style);
        // Skips index 0, which is already first, and -1, a style not in the group.
        if (0 < index && index < stampStyleList.size()) {
            setDirty();
            StampStyle otherStyle = stampStyleList.set(index - 1, style);
            stampStyleList.set(index, otherStyle);
            style.setSeq(index - 1);
            otherStyle.setSeq(index);
        }
    }

    public synchronized void moveStampStyleDown(StampStyle style) {
        initStampStyleSet();
        int index = stampStyleList.indexOf(style);
        // Skips the last index and -1, so a style not in the group is left alone.
        if (0 <= index && index < stampStyleList.size() - 1) {
            setDirty();
            StampStyle otherStyle = stampStyleList.set(index + 1, style);
            stampStyleList.set(index, otherStyle);
            style.setSeq(index + 1);
            otherStyle.setSeq(index);
        }
    }

    public StampStyle[] getStampStyleArray() {
        StampStyle[] result = null;
        // Holds the lock while copying, so callers get a snapshot they can change or iterate
        // without affecting the list.
        synchronized (this) {
            initStampStyleSet();
            result = new StampStyle[stampStyleList.size()];
            stampStyleList.toArray(result);
        }
        return result;
    }

    public StampStyle[] getStampStyleArraySortedByName() {
        StampStyle[] stampStyleArray = getStampStyleArray();
        // Sorts only the copied array, leaving the list and every seq untouched.
        Arrays.sort(stampStyleArray, new Persistent.NameComparator());
        return stampStyleArray;
    }

    public StampStyle getStampStyle(String name) {
        StampStyle result = null;
        StampStyle[] stampStyleArray = getStampStyleArray();
        // Returns the first style whose name equals the argument, or null if none does.
        for (StampStyle stampStyle : stampStyleArray) {
            if (stampStyle.getName().equals(name)) {
                result = stampStyle;
                break;
            }
        }
        return result;
    }

    public StampStyle getStampStyle(Long id) {
        StampStyle result = null;
        StampStyle[] stampStyleArray = getStampStyleArray();
        for (StampStyle stampStyle : stampStyleArray) {
            Long stampStyleId = stampStyle.getId();
            // Styles with no id yet are skipped, so unstored styles are never matched by id.
            if (stampStyleId != null && stampStyleId.equals(id)) {
                result = stampStyle;
                break;
            }
        }
        return result;
    }

    @Override
    public void store() {
        // The group is stored before its styles, and only styles still new are stored here, so
        // changes to existing styles are not written by this call.
        super.store();
        StampStyle[] stampStyleArray = getStampStyleArray();
        for (StampStyle stampStyle : stampStyleArray) {
            if (stampStyle.isNew()) {
                stampStyle.store();
            }
        }
    }

    public LifeCycleModel getLifeCycleModel() {
        try {
            return LifeCycleModelFactory.getInstance().restoreForStampStyleGroup(this);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    @Override
    public void delete() 
        throws UnableToDeleteException {
        
        // Loads the list if needed and deletes every style before the group itself.
        StampStyle[] stampStyleArray = getStampStyleArray();
        for (StampStyle stampStyle : stampStyleArray) {
            stampStyle.delete();
        }

        super.delete();
    }
}
