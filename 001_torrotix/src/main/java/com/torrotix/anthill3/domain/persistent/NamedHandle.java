package com.torrotix.anthill3.domain.persistent;

/**
 * A handle that also has a name
 */
public class NamedHandle extends Handle {

    private static final long serialVersionUID = 1L;
    
    private String name;
    
    /**
     * Default constructor.
     * <em>WARNING - </em> Should not be used for regular users.
     */
    public NamedHandle() {
        super();
        
        this.name = null;
    }

    /**
     * The name is optional and not validated; null is allowed.
     */
    public NamedHandle(Class targetClass, Long id, String name) {
        super(targetClass, id);
        this.name = name;
    }
    
    public NamedHandle(String className, Long id, String name) throws ClassNotFoundException {
        super(className, id);
        this.name = name;
    }
    
    public NamedHandle(Persistent persistent) {
        super(persistent);
        
        // persistent must not be null; super rejects null before the name is read.
        name = persistent.getName();
    }
    
    /**
     * @return the name, since it is optional, this may be null
     */
    public String getName() {
        return name;
    }
    
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Includes the name, so handles that are equal under equals hash equally.
        hash = 79 * hash + (name != null ? name.hashCode() : 0);
        return hash;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Handle#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean superEquality = super.equals(o);
        
        // super.equals already requires the same class, so the name check only runs between two
        // NamedHandles. Names compare case-sensitively, and two null names are equal.
        if (superEquality && o instanceof NamedHandle) {
            // that is a named handle
            NamedHandle that = (NamedHandle)o;
            
            if (this.getName() != null) {
                // this name has a value, so compare it with that name
                return this.getName().equals(that.getName());
            }
            else if (that.getName() == null) {
                // both names are null
                return true;
            }
            
        }
        
        return false;
    }
}
