package com.torrotix.anthill3.runtime.scripting.helpers;

import java.io.Serializable;

/**
 * A range of comparable elements.  It can be open, closed or half-open on either end.
 *
 */
abstract class Range implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The empty range is helpful to define constants, etc. */
    public static final Range EMPTY = open(Comparables.INF, Comparables.NEG_INF);
    
    /** The smallest closed range that includes all elements. */
    public static final Range ALL = closed(Comparables.NEG_INF, Comparables.INF);
    
    /** The largest open range that does not include +INF, -INF or any element on the boundary */
    public static final Range FINITE = open(Comparables.NEG_INF, Comparables.INF);

    /** The left element of this range. */
    protected final Comparable left;
    
    /** The right element of this range */
    protected final Comparable right;
    
    /**
     * Construct a left-half-open range with the specified left and right
     * elements.
     * 
     * @param left The left element.
     * @param right the right element.
     * @return the range.
     */
    public static Range leftHalfOpen(Comparable left, Comparable right) {
        // While the EMPTY constant is itself being initialised, this field is still null. EMPTY
        // therefore relies on its two bounds differing so that the new range is built.
        Range result = EMPTY;
        
        // Equal bounds with an open end can hold nothing: (a, a] has no element. Such ranges all
        // collapse to the shared EMPTY instance.
        if (Comparables.ne(left, right)) {
            result = new LeftHalfOpenRange(left, right);
        }
        
        return result;
    }
    
    /**
     * Construct a right-half-open range with the specified left and right 
     * elements.
     * 
     * @param left The left element.
     * @param right The right element.
     * @return the range.
     */
    public static Range rightHalfOpen(Comparable left, Comparable right) {
        Range result = EMPTY;
        
        if (Comparables.ne(left, right)) {
            result = new RightHalfOpenRange(left, right);
        }
        
        return result;
    }
    
    /**
     * Construct an open range with the specified left and right elements.
     * 
     * @param left The left element.
     * @param right The right element.
     * @return The range.
     */
    public static Range open(Comparable left, Comparable right) {
        Range result = EMPTY;
        
        if (Comparables.ne(left, right)) {
            result = new OpenRange(left, right);
        }
        
        return result;
    }
    
    /**
     * Construct a closed range with the specified left and right elements.
     * 
     * @param left The left element.
     * @param right The right element.
     * @return The range.
     */    
    public static Range closed(Comparable left, Comparable right) {
        // No collapse here: [a, a] holds exactly a. Bounds are not checked for order.
        return new ClosedRange(left,right);
    }
    
    
    /**
     * Constructor used by subclasses.
     * 
     * @param left The left element.
     * @param right The right element.
     */
    private Range(Comparable left, Comparable right) {
        // Null bounds are rejected. Only the INF instance is exempt from the class check. Any
        // other pair must have exactly the same runtime class, so an Integer bound and a Long
        // bound throw.
        if (left == null) {
            throw new NullPointerException("left");
        }
        if (right == null) {
            throw new NullPointerException("right");
        }
        if (left != Comparables.INF && right != Comparables.INF && left.getClass() != right.getClass()) {
            throw new IllegalArgumentException("objects not comparable");
        }
        
        this.left = left;
        this.right = right;
    }
    
    /**
     * Access the left element of this range.
     * 
     * @return The left element.
     */
    public Comparable left() {
        return left;
    }
    
    /**
     * Access the right element of this range
     * 
     * @return The right element.
     */
    public Comparable right() {
        return right;
    }
    
    /**
     * Sub-classes must implement this to determine whether the left side of
     * this range is open.
     * 
     * @return True if open, else false.
     */
    public abstract boolean isLeftOpen();

    /**
     * Sub-classes must implement this to determine whether the right side of
     * this range is open.
     * 
     * @return True if open, else false.
     */    
    public abstract boolean isRightOpen();

    /**
     * Determine whether the specified element is in this range.
     * 
     * @param element The element to check.
     * @return True if the element is in this range, else false.
     */
    public abstract boolean contains(Comparable element);

    /**
     * Determine whether this range overlaps another range.
     * 
     * @param rhs The other range.
     * @return True if there is any overlap.
     */
    public boolean overlaps(Range rhs) {
        // The equals test is needed for identical open ranges. (1, 5) against (1, 5) contains
        // neither endpoint of the other. Touching ranges count when the shared point is inside one
        // of them: [1, 3) and [3, 5] overlap, [1, 3) and (3, 5] do not.
        return contains(rhs.left()) || 
               contains(rhs.right()) || 
               rhs.contains(left()) ||
               rhs.contains(right()) ||
               this.equals(rhs);
    }

    /**
     * Determine whether this range contains the other range.
     * 
     * @param rhs The other range.
     * @return True if the other range lies within this one.
     */
    public boolean contains(Range rhs) {
        // && binds tighter than ||, so this means each endpoint of rhs is inside, or is an open
        // endpoint shared with this range, or the ranges are equal.
        return (contains(rhs.left()) || rhs.isLeftOpen() && Comparables.eq(rhs.left(), left())) && 
               (contains(rhs.right()) || rhs.isRightOpen() && Comparables.eq(rhs.right(), right())) || 
               this.equals(rhs);
    }

    /**
     * Compute the union of this range and another.  The other range MUST
     * overlap this range.
     * 
     * @param rhs The other range to union with this one.
     * @return The union.
     */
    public Range union(Range rhs) {
        // Callers must check overlaps first. Disjoint ranges throw instead of returning two
        // pieces.
        if (!overlaps(rhs)) {
            throw new IllegalArgumentException("Ranges do not overlap");
        }
        
        Comparable left = left();
        Comparable right = right();
        
        Comparable rhsLeft = rhs.left();
        Comparable rhsRight = rhs.right();
        
        boolean leftOpen = isLeftOpen();
        boolean rightOpen = isRightOpen();
        
        boolean rhsLeftOpen = rhs.isLeftOpen();
        boolean rhsRightOpen = rhs.isRightOpen();
        
        Comparable newLeft = Comparables.min(left, rhsLeft);
        Comparable newRight = Comparables.max(right, rhsRight);
        
        // When the left bounds differ, the wider bound keeps the openness of the range it came
        // from. For example, (2, 6) union [1, 4] gives [1, 6).
        boolean newLeftOpen = Comparables.eq(left, rhsLeft) ? leftOpen && rhsLeftOpen :
            Comparables.eq(newLeft, left) && leftOpen ||
            Comparables.eq(newLeft, rhsLeft) && rhsLeftOpen;
         
        boolean newRightOpen = Comparables.eq(right, rhsRight) ? rightOpen && rhsRightOpen :
            Comparables.eq(newRight, right) && rightOpen ||
            Comparables.eq(newRight, rhsRight) && rhsRightOpen;
        
        Range result;

        // The factories may return EMPTY when the new bounds coincide and either end is open.
        if (newLeftOpen && newRightOpen) {
            result = open(newLeft, newRight);
        }
        else if (newLeftOpen) {
            result = leftHalfOpen(newLeft, newRight);
        }
        else if (newRightOpen) {
            result = rightHalfOpen(newLeft, newRight);
        }
        else {
            result = closed(newLeft, newRight);
        }
        
        return result;
    }
    
    /**
     * Compute the intersection of this range and the other.  The other range
     * MUST overlap this range.
     * 
     * @param rhs The other range to intersection with this one.
     * @return The intersection.
     */
    public Range intersect(Range rhs) {
        // Overlap is required here too. A touching pair passes the test but can still produce
        // EMPTY below.
        if (!overlaps(rhs)) {
            throw new IllegalArgumentException("Ranges do not overlap");
        }
        
        Comparable left = left();
        Comparable right = right();
        
        Comparable rhsLeft = rhs.left();
        Comparable rhsRight = rhs.right();
        
        boolean leftOpen = isLeftOpen();
        boolean rightOpen = isRightOpen();
        
        boolean rhsLeftOpen = rhs.isLeftOpen();
        boolean rhsRightOpen = rhs.isRightOpen();
        
        // The intersection takes the larger left and the smaller right. [1, 5] with (3, 8] gives
        // (3, 5]. [1, 3) with [3, 5] gives bounds 3 and 3 with the right open, which is EMPTY.
        Comparable newLeft = Comparables.max(left, rhsLeft);
        Comparable newRight = Comparables.min(right, rhsRight);
        
        boolean newLeftOpen =
            Comparables.eq(left, rhsLeft) && leftOpen && rhsLeftOpen ||
            Comparables.eq(newLeft, left) && leftOpen ||
            Comparables.eq(newLeft, rhsLeft) && rhsLeftOpen;
         
        boolean newRightOpen =
            Comparables.eq(right, rhsRight) && rightOpen && rhsRightOpen ||
            Comparables.eq(newRight, right) && rightOpen ||
            Comparables.eq(newRight, rhsRight) && rhsRightOpen;
        
        Range result;

        if (newLeftOpen && newRightOpen) {
            result = open(newLeft, newRight);
        }
        else if (newLeftOpen) {
            result = leftHalfOpen(newLeft, newRight);
        }
        else if (newRightOpen) {
            result = rightHalfOpen(newLeft, newRight);
        }
        else {
            result = closed(newLeft, newRight);
        }
        
        return result;
    }

    /**
     * Subclasses treat ranges as equal only when they are the same subclass with equal bounds, so
     * [1, 5] never equals (1, 5). Bounds are compared with equals, which keeps this consistent
     * with hashCode.
     */
    @Override
    public abstract boolean equals(Object obj);
    
    @Override
    public abstract int hashCode();
    
    @Override
    public abstract String toString();
        
    /**
     * A range class for ranges that are open on the left and closed on the 
     * right, so (left, right].
     *
     */
    private static final class LeftHalfOpenRange extends Range {
        private static final long serialVersionUID = 1L;

        /**
         * Construct a left-half-open range with the specified left and right
         * range values.
         * 
         * @param left The left value.
         * @param right The right value.
         */
        private LeftHalfOpenRange(Comparable left, Comparable right) {
            super(left, right);
        }
        
        @Override
        public boolean isLeftOpen() {
            return true;
        }
        
        @Override
        public boolean isRightOpen() {
            return false;
        }
        
        @Override
        public boolean contains(Comparable element) {
            // Holds left < element <= right. The element is passed to the bound's compareTo, so it
            // must be comparable with the bound's class.
            return left.compareTo(element) < 0 && right.compareTo(element) >= 0;
        }
        
        @Override
        public boolean equals(Object obj) {
            boolean result;
            
            if (obj == this) {
                result = true;
            }
            else if (obj instanceof LeftHalfOpenRange) {
                LeftHalfOpenRange rhs = (LeftHalfOpenRange) obj;
                result = this.left().equals(rhs.left()) && this.right().equals(rhs.right());
            }
            else {
                result = false;
            }
            
            return result;
        }
        
        @Override
        public int hashCode() {
            // Each subclass uses its own seed and multiplier, so ranges with the same bounds but
            // different openness usually hash differently. Integer overflow simply wraps.
            int result = -239303923;
            result = 23911 * result + left().hashCode();
            result = 23911 * result + right().hashCode();
            return result;
        }
        
        @Override
        public String toString() {
            return "(" + left() + ", " + right() + "]";
        }
    }
    
    /**
     * A range class for ranges that are closed on the left and open on the
     * right, so [left, right).
     *
     */
    private static final class RightHalfOpenRange extends Range {
        private static final long serialVersionUID = 1L;
        
        /**
         * Construct a right-half-open range with the specified left and right
         * range values.
         * 
         * @param left The left value.
         * @param right The right value.
         */
        private RightHalfOpenRange(Comparable left, Comparable right) {
            super(left, right);
        }
        
        @Override
        public boolean isLeftOpen() {
            return false;
        }
        
        @Override
        public boolean isRightOpen() {
            return true;
        }
                
        @Override
        public boolean contains(Comparable element) {
            return left.compareTo(element) <= 0 && right.compareTo(element) > 0;
        }
        
        @Override
        public boolean equals(Object obj) {
            boolean result;
            
            if (obj == this) {
                result = true;
            }
            else if (obj instanceof RightHalfOpenRange) {
                RightHalfOpenRange rhs = (RightHalfOpenRange) obj;
                result = this.left().equals(rhs.left()) && this.right().equals(rhs.right());
            }
            else {
                result = false;
            }
            
            return result;
        }
        
        @Override
        public int hashCode() {
            int result = -723423;
            result = 39281 * result + left().hashCode();
            result = 39281 * result + right().hashCode();
            return result;
        }
        
        @Override
        public String toString() {
            return "[" + left() + ", " + right() + ")";
        }
    }
    
    /**
     * A range class for ranges that are open on the both sides.
     *
     */
    private static final class OpenRange extends Range {
        private static final long serialVersionUID = 1L;
        
        /**
         * Construct an open range with the specified left and right range
         * values.
         * 
         * @param left The left value.
         * @param right The right value.
         */
        private OpenRange(Comparable left, Comparable right) {
            super(left, right);
        }
        
        @Override
        public boolean isLeftOpen() {
            return true;
        }
        
        @Override
        public boolean isRightOpen() {
            return true;
        }
        
        @Override
        public boolean contains(Comparable element) {
            return left.compareTo(element) < 0 && right.compareTo(element) > 0;
        }
        
        @Override
        public boolean equals(Object obj) {
            boolean result;
            
            if (obj == this) {
                result = true;
            }
            else if (obj instanceof OpenRange) {
                OpenRange rhs = (OpenRange) obj;
                result = this.left().equals(rhs.left()) && this.right().equals(rhs.right());
            }
            else {
                result = false;
            }
            
            return result;
        }
        
        @Override
        public int hashCode() {
            int result = 23993921;
            result = 2993 * result + left().hashCode();
            result = 2993 * result + right().hashCode();
            return result;
        }
        
        @Override
        public String toString() {
            return "(" + left() + ", " + right() + ")";
        }
    }
    
    /**
     * A range class for ranges that are closed on both sides.
     *
     */
    private static final class ClosedRange extends Range {
        private static final long serialVersionUID = 1L;
        
        /**
         * Construct a closed range with the specified left and right range
         * values.
         * 
         * @param left The left value.
         * @param right The right value.
         */
        private ClosedRange(Comparable left, Comparable right) {
            super(left, right);
        }
        
        @Override
        public boolean isLeftOpen() {
            return false;
        }
        
        @Override
        public boolean isRightOpen() {
            return false;
        }
        
        @Override
        public boolean contains(Comparable element) {
            return left.compareTo(element) <= 0 && right.compareTo(element) >= 0;
        }
        
        @Override
        public boolean equals(Object obj) {
            boolean result;
            
            if (obj == this) {
                result = true;
            }
            else if (obj instanceof ClosedRange) {
                ClosedRange rhs = (ClosedRange) obj;
                result = this.left().equals(rhs.left()) && this.right().equals(rhs.right());
            }
            else {
                result = false;
            }
            
            return result;
        }
        
        @Override
        public int hashCode() {
            int result = 579301;
            result = -947832 * result + left().hashCode();
            result = -947832 * result + right().hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "[" + left() + ", " + right() + "]";
        }
    }
}
