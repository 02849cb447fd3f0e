package com.brinorio.indexing;

import com.brinorio.indexing.ModelIndexes.Status;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A container for one or more indexes for a single model type
 * 
 */
public class ModelVersionedIndexes {
    private List<ModelIndexes> modelIndexesList = new ArrayList<>();
    private String type;

    public ModelVersionedIndexes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Appends only when newIndex differs from the current last entry; equal to the last returns
     * false. A version lower than the last throws, while the same version with different content
     * is appended. A null newIndex fails on the equals call.
     */
    public boolean addIfDifferent(ModelIndexes newIndex) {
        boolean added;
        ModelIndexes lastIndex = modelIndexesList.isEmpty()
                ? null
                : modelIndexesList.get(modelIndexesList.size() - 1);
        if (newIndex.equals(lastIndex)) {
            added = false;
        } else {
            if (lastIndex != null && newIndex.getVersion() < lastIndex.getVersion()) {
                throw new IllegalArgumentException("Attempt to downgrade index version from " + lastIndex.getVersion() + " to " + newIndex.getVersion());
            }
            modelIndexesList.add(newIndex);
            added = true;
        }
        return added;
    }

    /**
     * Marks every entry not already DELETING or DELETED as DELETING and returns whether any status
     * changed. Entries stay in the list until updateStatus finds them DELETED.
     */
    public boolean deleteIndexes() {
        boolean updated = false;
        for (ModelIndexes index : modelIndexesList) {
            if (index.getStatus() != Status.DELETING && index.getStatus() != Status.DELETED) {
                index.setStatus(Status.DELETING);
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Get the indexes that should be queried.
     * <p>
     * This is the last index that is currently queryable.
     * </p>
     * <p>
     * If no index is queryable this returns null.
     * </p>
     * 
     * @return the last index that is currently ready for query
     */
    public ModelIndexes getQueryableIndex() {
        ModelIndexes queryable = null;
        // Scans from the end so the most recently added queryable index wins over older ones.
        for (int i = modelIndexesList.size() - 1; i >= 0; i--) {
            ModelIndexes indexes = modelIndexesList.get(i);
            if (indexes.isQueryable()) {
                queryable = indexes;
                break;
            }
        }
        return queryable;
    }

    /**
     * Get the indexes that should be maintained (i.e. updated)
     * 
     * @return list of indexes that are active for this model type
     */
    public Deque<ModelIndexes> getMaintainedIndexes() {
        Deque<ModelIndexes> maintained = new LinkedList<>();
        for (ModelIndexes index : modelIndexesList) {
            // The result keeps list order, oldest first.
            if (index.isWritable()) {
                maintained.add(index);
            }
        }
        return maintained;
    }

    /**
     * Get the indexes that should be built.
     * <p>
     * This is the first index in the BUILDING state.
     * </p>
     * <p>
     * If there is no index in the BUILDING state it returns null.
     * </p>
     * 
     * @return the first index that is currently being built
     */
    public ModelIndexes getBuildingIndex() {
        ModelIndexes building = null;
        for (ModelIndexes indexes : modelIndexesList) {
            if (indexes.getStatus() == Status.BUILDING) {
                building = indexes;
                break;
            }
        }
        return building;
    }

    /**
     * Get the indexes that are marked for deletion but are not in use.
     * 
     * @return indexes that can be deleted from storage
     */
    public List<ModelIndexes> getStaleIndexes() {
        List<ModelIndexes> unusedObsolete = new ArrayList<>();
        for (ModelIndexes indexes : modelIndexesList) {
            // DELETING indexes that are still in use are held back until isInUse reports false.
            if (indexes.getStatus() == Status.DELETING && !indexes.isInUse()) {
                unusedObsolete.add(indexes);
            }
        }
        return unusedObsolete;
    }

    public List<Object> asJSON() {
        List<Object> jsonList = new ArrayList<>();
        for (ModelIndexes modelIndexes : modelIndexesList) {
            jsonList.add(modelIndexes.asJSON());
        }
        return jsonList;
    }

    /**
     * Update the status of each of the indexes relative to each other based on the following rules
     * <ul>
     * <li>The last index should be BUILDING if it is NEW (i.e. not already started building)</li>
     * <li>Any other BUILDING or NEW index should be put in the DELETING state, as should any other
     * READY index once the last index is READY</li>
     * <li>Any DELETED indexes should be removed so there is no longer a record of them</li>
     * </ul>
     */
    public void updateStatus() {
        // Needs at least two entries, because a lone READY index has nothing to replace. The loop
        // never changes a READY status on the last entry, so reading it once up front is enough.
        boolean lastIsReady = modelIndexesList.size() > 1
                && modelIndexesList.get(modelIndexesList.size() - 1).getStatus() == Status.READY;

        for (int i = 0; i < modelIndexesList.size(); i++) {
            ModelIndexes indexes = modelIndexesList.get(i);
            Status status = indexes.getStatus();

            // indexes other than the last are moved towards DELETING
            boolean isLast = (i == modelIndexesList.size() - 1);
            // Example: [READY, BUILDING, NEW] becomes [READY, DELETING, BUILDING]. The older READY
            // index stays until the last one is READY, then goes to DELETING.
            if (!isLast) {
                if (status == Status.BUILDING || status == Status.NEW) {
                    indexes.setStatus(Status.DELETING);
                } else if (lastIsReady && status == Status.READY) {
                    indexes.setStatus(Status.DELETING);
                }
            } else {
                // last index should be BUILDING if not already building
                if (status == Status.NEW) {
                    indexes.setStatus(Status.BUILDING);
                }
            }
        }

        // remove the DELETED indexes
        for (Iterator<ModelIndexes> it = modelIndexesList.iterator(); it.hasNext();) {
            ModelIndexes indexes = it.next();
            if (indexes.getStatus() == Status.DELETED) {
                it.remove();
            }
        }
    }

    public boolean isEmpty() {
        return modelIndexesList.isEmpty();
    }
}
