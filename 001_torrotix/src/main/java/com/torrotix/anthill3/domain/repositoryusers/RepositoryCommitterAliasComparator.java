/*
 * Orders aliases by name using ObjectUtil.compare and places null aliases after all non-null ones.
 * RepositoryCommitter.getAliasArray uses this comparator for its sorted output.
 */
package com.torrotix.anthill3.domain.repositoryusers;

import com.torrotix.commons.util.ObjectUtil;

import java.util.Comparator;

public class RepositoryCommitterAliasComparator implements Comparator<RepositoryCommitterAlias> {

    public int compare(RepositoryCommitterAlias alias1, RepositoryCommitterAlias alias2) {
        if (alias1 == null && alias2 == null) {
            return 0;
        }
        if (alias1 == null) {
            return 1;
        }
        if (alias2 == null) {
            return -1;
        }

        int result = ObjectUtil.compare(alias1.getName(), alias2.getName());

        return result;
    }

}
