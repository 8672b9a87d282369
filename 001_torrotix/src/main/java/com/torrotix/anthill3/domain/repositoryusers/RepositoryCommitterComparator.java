/*
 * Orders committers either by name or by last commit date. The mode is set by whichever static
 * factory created the comparator, because the constructor is private. In both modes, null
 * committers sort after non-null ones.
 */
package com.torrotix.anthill3.domain.repositoryusers;

import com.torrotix.commons.util.ObjectUtil;

import java.util.Comparator;

public class RepositoryCommitterComparator implements Comparator<RepositoryCommitter> {

    /**
     * Only these two modes exist and the factories pass only these constants, so the exception
     * branch in compare is reached only if a constant is added without a matching case.
     */
    private static enum CompareType {
        BY_NAME,
        BY_DATE
        ;
    }
    
    public static RepositoryCommitterComparator createNameComparator() {
        return new RepositoryCommitterComparator(CompareType.BY_NAME);
    }
    
    public static RepositoryCommitterComparator createDateComparator() {
        return new RepositoryCommitterComparator(CompareType.BY_DATE);
    }
    
    private CompareType type;

    private RepositoryCommitterComparator(CompareType type) {
        this.type = type;
    }

    public int compare(RepositoryCommitter committer1, RepositoryCommitter committer2) {
        if (committer1 == null && committer2 == null) {
            return 0;
        }
        if (committer1 == null) {
            return 1;
        }
        if (committer2 == null) {
            return -1;
        }

        if (CompareType.BY_NAME.equals(type)) {
            return ObjectUtil.compare(committer1.getName(), committer2.getName());
        }
        else if (CompareType.BY_DATE.equals(type)) {
            // getLastCommitDate returns clones, so comparing dates here never exposes the stored
            // values.
            return ObjectUtil.compare(committer1.getLastCommitDate(), committer2.getLastCommitDate());
        }
        else {
            throw new IllegalStateException("Illegal comparison type for RepositoryCommitterComparator. Unknown type of " + type);
        }
    }
}
