package oracle.eclipse.tools.common.util.performance;

import java.text.NumberFormat;

/**
 * Accumulates performance measures for a logical operation. Includes metrics 
 * such as total number of operations, total time, average time, minimum time,
 * maximum time, last, and first time.
 */
public class Accumulator 
extends BasicAccumulator
{
  /**
   * Default constructor that does not use a name or description for the
   * accumulator.
   */
  public Accumulator()
  {
    this( null );
  }
  
  /**
   * Constructor using a name but no description for the accumulator.
   */
  public Accumulator( String name )
  {
    this( name, null );
  }
  
  /**
   * Constructor using a name and description for the accumulator.
   */
  public Accumulator( String name, String description )
  {
    super( name, description );
  }

  /**
   * Adds the measure as a single operation.
   */
  public void addOp( double opValue )
  {
    // Each call counts as exactly one operation, whatever the size of opValue.
    total += opValue;
    opCount++;
    updateMinMax( opValue );
    last = opValue;
  }
  
  /**
   * Treats opValue as the average of count operations. For example, 2.5 with count 4 adds 10.0 to
   * total and 4 to opCount. Min, max, first and last see only the average, never the individual
   * values. A count of 0 leaves total and opCount unchanged but still updates min, max, first and
   * last.
   */
  public void addWeightedAvg( double opValue, int count )
  {
    total += ( opValue * count );
    opCount += count;
    updateMinMax( opValue );
    last = opValue;
  }  
  
  /**
   * Returns the current average measure of operations.
   */
  @Override
  public String getAvgString( NumberFormat format )
  {
   if ( format == null ) {
     return Double.toString( avg() );
   }
    
   return format.format( avg() );
  }

  /**
   * Updates min and max, and records the first measure.
   */
  protected void updateMinMax( double opValue )
  {
    // The first measure ever recorded also becomes first; it is never changed afterwards.
    if ( ! minSet ) {
      minSet = true;
      min = opValue;
      first = opValue;
    }
    if ( ! maxSet ) {
      maxSet = true;
      max = opValue;
    }
    
    // The else-if cannot miss a value, because after the first call min equals max, and no value
    // can be both below min and above max.
    if ( opValue < min ) {
      min = opValue;
    }
    else if ( opValue > max ) {
      max = opValue;
    }
  }
  
  public double getMin() 
  {
    // Returns 0 until a measure has been added, and the same holds for max, first and last.
    return min;
  }

  public String getMinString( NumberFormat format )
  {
    if ( format == null ) {
      return Double.toString( min );
    }
    
    return format.format( min );
  } 

  public double getMax() 
  {
    return max;
  }

  public String getMaxString( NumberFormat format )
  {
    if ( format == null ) {
      return Double.toString( max );
    }
    
    return format.format( max );
  }
  
  public double getFirst() 
  {
    return first;
  }

  public String getFirstString( NumberFormat format )
  {
    if ( format == null ) {
      return Double.toString( first );
    }
    
    return format.format( first );
  }  
  
  public double getLast() 
  {
    return last;
  }

  public String getLastString( NumberFormat format )
  {
    if ( format == null ) {
      return Double.toString( last );
    }
    
    return format.format( last );    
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
  @Override
  public String toString( NumberFormat format )
  {
    // Unlike the base class, no units are appended to the values.
    final StringBuilder sb = new StringBuilder( 256 );
    
    sb.append( "[ " );
    sb.append( "name( " + name + " )" );
    sb.append( ", opCount( " + opCount + " )" );
    sb.append( ", total( " + getTotalString( format ) + " )" );
    sb.append( ", avg( " + getAvgString( format ) + " )" );
    sb.append( ", min( " + getMinString( format ) + " )" );
    sb.append( ", max( " + getMaxString( format ) + " )" );    
    sb.append( ", first( " + getFirstString( format ) + " )" );
    sb.append( ", last( " + getLastString( format ) + " )" );    
    sb.append( ", description( " + description + " )" );
    sb.append( " ]" );    
    
    return sb.toString();
  }    

  /**
   * Has a full min been set?
   */
  private boolean minSet = false;

  /**
   * The minimum operation time. Valid only if
   * minSet == true.
   */
  private double min = 0;
  
  /**
   * Has a full max been set?
   */
  private boolean maxSet = false;
  
  /**
   * The maximum operation time. Valid only if
   * maxSet == true.
   */
  private double max = 0;

  /**
   * The first recorded measure.
   */
  private double first = 0;
  
  /**
   * The last recorded measure.
   */
  private double last = 0;  
}
