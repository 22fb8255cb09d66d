/*
 * Abstract base for objects placed on a map. Each object carries a GM-only flag and an adjust
 * scale factor that starts at 100, and every concrete subclass must supply its own clone. The
 * static getConversionFactor is independent of any instance. It turns two view levels and the zoom
 * factors between neighbouring levels into one multiplier.
 */
package com.obvibex.ographer.data;

//Abstract MapObject

/**
 * This abstract class and its subclasses are a group of objects that define objects and
 * information added to the map being created by Ographer.
 *
 *
 */
public abstract class MapObject
{

	protected boolean gmOnly;
        protected double adjustScaleFactor = 100D;
        
	public boolean isGmOnly() {
		return gmOnly;
	}

	public void setGmOnly(boolean gmOnly) {
		this.gmOnly = gmOnly;
	}

    /**
     * Redeclared as public and abstract with a MapObject return type, so callers get a MapObject
     * back without handling CloneNotSupportedException.
     */
    @Override
    public abstract MapObject clone();
     /*
	* Returns the scale factor between the view level vl and currentObjViewLevel, built from
	* the zoom factors between consecutive levels. Levels below Province give 1.0. */
	public static double getConversionFactor(ViewLevel vl, ViewLevel currentObjViewLevel,
                                                                double continentFactor, double kingdomFactor, double provinceFactor)
	{
		// Equal levels return 1.0 before the switch, which also covers SETTLEMENT, BATTLEMAT and
		// COSMIC when paired with themselves. Both levels being null also returns here, while a
		// single null level throws NullPointerException at a switch.
		if(vl == currentObjViewLevel)
			return 1.0;
		else
		{
			// The result multiplies the factor for each step between the two levels, and is
			// inverted when vl is the coarser level. For example, with kingdomFactor 4 and
			// provinceFactor 3, vl PROVINCE against object level CONTINENT gives 12, and the
			// reverse pair gives 1/12. A zero factor on an inverted path yields Infinity, not an
			// exception.
			switch(vl)
			{
				case CONTINENT:
					switch(currentObjViewLevel)
                        {
                            case WORLD:
                                return continentFactor;
                            case CONTINENT:
                                return 1.0;
                            case KINGDOM:
                                return 1.0/kingdomFactor;
                            case PROVINCE:
                                return 1.0/(kingdomFactor*provinceFactor);
                        }
					// Reached only when the object level is SETTLEMENT, BATTLEMAT or COSMIC, and
					// falls through to the final return.
					break;
				case KINGDOM:
					switch(currentObjViewLevel)
                        {
                            case WORLD:
                                return continentFactor*kingdomFactor;
                            case CONTINENT:
                                return kingdomFactor;
                            case KINGDOM:
                                return 1.0;
                            case PROVINCE:
                                return 1.0/provinceFactor;
                        }
					break;
				case PROVINCE:
					switch(currentObjViewLevel)
                        {
                            case WORLD:
                                return continentFactor*kingdomFactor*provinceFactor;
                            case CONTINENT:
                                return kingdomFactor*provinceFactor;
                            case KINGDOM:
                                return provinceFactor;
                            case PROVINCE:
                                return 1.0;
                        }
					break;
				case WORLD:
					switch(currentObjViewLevel)
                        {
                            case WORLD:
                                return 1.0;
                            case CONTINENT:
                                return 1.0/continentFactor;
                            case KINGDOM:
                                return 1.0/(continentFactor*kingdomFactor);
                            case PROVINCE:
                                return 1.0/(continentFactor*kingdomFactor*provinceFactor);
                        }
					break;
			}
		}

		// Any pair of differing levels where either one is SETTLEMENT, BATTLEMAT or COSMIC ends
		// here and gets no scaling.
		return 1.0;
	}
}
