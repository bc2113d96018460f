package oracle.eclipse.tools.common.util.performance;

import java.text.NumberFormat;

/**
 * A basic accumulator for recording and measuring performance results. The 
 * subclass Accumulator provides additional metrics such as min+max.
 */
public class BasicAccumulator
{
  /**
   * The empty descriptor value
   */
  public static final String EMPTY_STRING = "";
  
  /**
   * Default constructor that does not use a name or description for the
   * accumulator.
   */
  public BasicAccumulator()
  {
    this( null );
  }
  
  /**
   * Constructor using a name but no description for the accumulator.
   */
  public BasicAccumulator( String name )
  {
    this( name, null );
  }
  
  /**
   * Constructor using a name and description for the accumulator.
   */
  public BasicAccumulator( String name, String description )
  {
    this.name = name;
    this.description = description;
    
    // Null name or description become EMPTY_STRING, so the getters and toString() show an empty
    // value rather than null.
    if ( this.name == null ) {
      this.name = EMPTY_STRING;
    }
    
    if ( this.description == null ) {
      this.description = EMPTY_STRING;
    }
  }

  /**
   * Returns the current average.
   */
  public double avg()
  {
    // With no operations, total is returned unchanged instead of dividing by zero. Otherwise,
    // total 12.0 over 4 operations gives 3.0.
    if ( opCount == 0 ) {
      return total;
    }
    
    return total / opCount;
  }

  /**
   * Returns the current average as a string value.
   */
  public String getAvgString( NumberFormat format )
  {
    if ( format == null ) {
      return Double.toString( avg() );
    }
    
    return format.format( avg() );
  }
  
  /**
   * Sets the operation count.
   */
  public void setOpCount( long opCount )
  {
    // Count and total are set independently; avg() divides whatever the two hold at the time.
    this.opCount = opCount;
  }

  /**
   * Returns the operation count.
   */
  public long getOpCount()
  {
    return opCount;
  }
  
  /**
   * Returns the operation count as a string.
   */
  public String getOpCountString( NumberFormat format )
  {
    if ( format == null ) {
      return Long.toString( opCount );
    }
    
    // Formats the long count directly, so a format with fraction digits may still show decimals.
    return format.format( opCount );
  }  

  /**
   * Sets the accumulated total.
   */
  public void setTotal( double total )
  {
    this.total = total;
  }

  /**
   * Returns the accumulated total.
   */
  public double getTotal()
  {
    return total;
  }
  
  /**
   * Returns the accumulated total as a string.
   */
  public String getTotalString( NumberFormat format )
  {
    if ( format == null ) {
      return Double.toString( total );
    }
    
    return format.format( total );
  }  

  /**
   * Returns the accumulator name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the accumulator description.
   */
  public String getDescription()
  {
    return description;
  }  
  
  /**
   * Returns the accumulator units (e.g. milliseconds, seconds, etc.).
   */
  public String getUnits()
  {
    // Unset units read as empty, which leaves a double space before the closing bracket in
    // toString().
    if ( units == null ) {
      return EMPTY_STRING;
    }
    
    return units;
  }  
  
  /**
   * Sets the accumulator units.
   */
  public void setUnits( String units )
  {
    this.units = units;
  }

  /**
   * Returns a string representation of the instance.
   */
  @Override
  public String toString()
  {
    return toString( null );
  }
  
  /**
   * Returns a string representation of the instance.
   * 
   * @param format Number format.
   */
  public String toString( NumberFormat format )
  {
    final StringBuilder sb = new StringBuilder( 256 );
    
    sb.append( "[ " );
    sb.append( "name( " + name + " )" );
    sb.append( ", opCount( " + opCount + " )" );
    // Units follow both total and avg, so both values must be in the same unit.
    sb.append( ", total( " + getTotalString( format ) + " " + getUnits() + " )" );
    sb.append( ", avg( " + getAvgString( format ) + " " + getUnits() + " )" );
    sb.append( ", description( " + description + " )" );
    sb.append( " ]" );    
    
    return sb.toString();
  }    
  
  /**
   * The timer name.
   */
  protected String name;
  
  /**
   * Descriptor of the accumulators function.
   */
  protected String description;
  
  /**
   * The units for elapsed time.
   */
  protected String units;
  
  /**
   * The number of measured operations.
   */
  protected long opCount = 0;  

  /**
   * The accumulated total of all measures.
   */
  protected double total = 0;
}
