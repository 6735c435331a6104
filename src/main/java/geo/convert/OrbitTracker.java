package geo.convert;

public class OrbitTracker
{
protected final double PI = 3.141592653589793;

private final double coordinateWrapLimit = 10000000.0; // предел переноса координаты x

public int index;
public double angle;  // angle in radians
public int altitudeY;
public int baseIndex;
public int x;
public int y;
public int sides;
public int radius;
public int pointIndex;
public int lastSegment;
public int phase;
public int wrapped;
public int wrapEnabled;

protected String description;
private double angularStep;  // radians
public int centerX, centerY;
public int orbitPeriod;
public int altitudeLimit;
protected boolean ready;
public double angleVal; // angle in radians; negative - position is computed from index and phase

	/**
	 * Note the argument order: centerX, zone, centerY. reset() runs first so its defaults don't
	 * overwrite the values set here. angleVal -1 selects index/phase mode.
	 */
	public OrbitTracker(int centerX,int zone,int centerY, int altitudeLimit)
	{
		reset();
		this.centerX = centerX;
		this.centerY = centerY;
		this.orbitPeriod = zone;
		this.altitudeLimit = altitudeLimit;
		angleVal = -1;
	}

public void update()
{
	// altitudeY goes back to the 999999 sentinel and keeps it unless a branch below recomputes it.
	reset();
	pointIndex = 0;
	baseIndex = orbitPeriod;
    wrapped = lastSegment;
	// centerX is shifted for this call only and restored before it returns. The int
	// compound assignment narrows the double implicitly.
	if(   wrapEnabled ==1 && lastSegment ==1   )  centerX -= coordinateWrapLimit;
float 	radialLength;

if ( angleVal < 0 )
  {
	   // For example, 64 sides give 6400 steps per full circle.
	   if ( sides != 60 )
			{sides = 64;}
    angularStep = 2*PI/(sides*100.0);
	// From index 1499 on, altitudeY keeps 999999 and the radial part uses the full radius.
	if (altitudeLimit < 999999) if (index < 1499)    altitudeY = altitudeLimit + (int)((float)radius * Math.sin(index*angularStep));
		radialLength = (index < 1499 ? (float)radius * (float)Math.cos(index*angularStep) : radius);
    x = (centerX +  (int)(radialLength*Math.cos(phase*angularStep)));
    y = (centerY + (int)(radialLength*Math.sin(phase*angularStep)));
	}
else
	{
	// angle sets altitude and radial length; angleVal sets direction.
	if (altitudeLimit < 999999)    altitudeY = altitudeLimit + (int)((float)radius * Math.sin(angle));
		radialLength = (float)radius * (float)Math.cos(angle);
	x = (centerX + (int)(radialLength*Math.cos(angleVal)));
	y= (centerY + (int)(radialLength*Math.sin(angleVal)));
	}
	// One wrap at most. A value below -limit or above 2×limit stays outside 0..limit.
	if ( wrapEnabled == 1 )
				  {
						// перенос x в диапазон 0..coordinateWrapLimit
						if(x< 0 ) {x += coordinateWrapLimit; wrapped = 1;} else wrapped =0;
						if(x> coordinateWrapLimit ) x -= coordinateWrapLimit;
				  }
				
	if(   wrapEnabled ==1 && lastSegment ==1   )  centerX += coordinateWrapLimit;
	ready = true;
}


public void reset()
	{
	baseIndex = 0;y = 0;x = 0; altitudeY = 999999; ready = false; description = "";
	}

public String getDescription()
{return description;}

public boolean isReady()
{return ready;}

}
