/*
 * Two orientation values whose toString returns a display label such as Portrait rather than the
 * constant name.
 */
package pl.evdedex.kuchnia.google.play.model;

public enum Orientation {

    PORTRAIT  ("Portrait"), 
    LANDSCAPE ("Landscape");
    
/*
 Fields
 ======
*/
    String _orientation;

/*
 Methods
 =======
*/    
    Orientation(String orientation) {
        _orientation = orientation;
    }
    
    @Override
    public String toString() {
        return _orientation;
    }
    
}
