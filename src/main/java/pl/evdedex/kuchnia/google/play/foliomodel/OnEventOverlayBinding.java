/*
 * Binding that pairs an event type with a target name and one action, which may be a single action
 * or a group because the field is typed BaseOverlayAction. It is both a binding and an action
 * container.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
    public enum Type
    {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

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
         * Matching ignores case, so "Click" gives CLICK; null or unknown names throw
         * IllegalArgumentException.
         */
        static public Type fromString(final String name)
        {
            if (null != name)
            {
                for (Type o : values())
                {
                    if (name.equalsIgnoreCase(o.toString()))
                        return o;
                }
            }

            throw new IllegalArgumentException("Unknown event type value");
        }
    };

    public Type type;
    public String target;
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type)
    {
        this.type = type;
    }
}
