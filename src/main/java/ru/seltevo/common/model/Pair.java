/*
 * Mutable, serializable pair of two values with value equality over both elements, nulls allowed.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Пара значений.
 */
public class Pair<A, B>
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private A first;
    private B second;

    public Pair()
    {
    }

    public Pair( A first, B second )
    {
        this.first = first;
        this.second = second;
    }

    public A getFirst()
    {
        return first;
    }

    public void setFirst( A first )
    {
        this.first = first;
    }

    public B getSecond()
    {
        return second;
    }

    public void setSecond( B second )
    {
        this.second = second;
    }

    @Override
    public int hashCode()
    {
        // Objects.hash accepts nulls; since both fields are mutable, changing one while the pair
        // is a hash key changes its hash.
        return Objects.hash( first, second );
    }

    @Override
    public boolean equals( Object obj )
    {
        // The pattern match accepts any Pair regardless of type arguments, so ("a", 1) typed as
        // Pair<String, Integer> equals the same values typed as Pair<Object, Object>.
        if( !(obj instanceof Pair<?, ?> other) )
        {
            return false;
        }
        return Objects.equals( first, other.first ) && Objects.equals( second, other.second );
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
