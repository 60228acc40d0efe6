/*
 * Event model pairing a swipe-direction type with a handler and a reverse flag; each of its enums
 * maps to a camel-case name.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public class OverlayEvent
{
    public enum Type
    {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");

        private String _name;

        private Type(final String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        /**
         * Exact, case-sensitive match on the camel-case name: "verticalSwipe" gives
         * VERTICAL_SWIPE, while "verticalswipe" or null throws IllegalArgumentException.
         */
        static public Type fromString(final String name)
        {
            if (null != name)
            {
                for (Type o : values())
                {
                    if (name.equals(o.toString()))
                        return o;
                }
            }

            throw new IllegalArgumentException("Unknown container event type");
        }
    };

    public enum Handler
    {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");

        private String _name;

        private Handler(final String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        /**
         * Same exact matching: "changeState" gives CHANGE_STATE, and any other spelling throws.
         */
        static public Handler fromString(final String name)
        {
            if (null != name)
            {
                for (Handler o : values())
                {
                    if (name.equals(o.toString()))
                        return o;
                }
            }

            throw new IllegalArgumentException("Unknown container event handler");
        }
    };

    /**
     * type and handler have no defaults and stay null until set; reverseDirection starts false.
     */
    public Type type;
    public boolean reverseDirection = false;
    public Handler handler;
}
