/*
 * Replaces any old value with the fixed value given at construction.
 */
package com.torrotix.anthill3.domain.pickle;

public class SetValuePickleUpdater
    extends PickleUpdater
{

    private static final long serialVersionUID = -466907239564156449L;
    
    protected String value = null;
    
    public SetValuePickleUpdater(String value) {
        this.value = value;
    }

	@Override
	public String calcUpdatedValue(String oldValue) throws PickleUpdateException {
		// Ignores oldValue: old "a" with value "b" gives "b".
		return this.value;
	}

}
