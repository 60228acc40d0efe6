/*
 * Group whose type is sequence or parallel and whose actions list is typed BaseOverlayAction, so
 * it can hold other groups and groups can nest.
 */
package pl.evdedex.kuchnia.google.play.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
    public enum Type
    {
        SEQUENCE("sequence"),
        PARALLEL("parallel");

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
         * Exact, case-sensitive match, unlike the event binding lookup, so "Sequence" throws
         * IllegalArgumentException.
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

            throw new IllegalArgumentException("Unknown group type");
        }
    };

    public Type type;
    /**
     * Not initialized, so it is null until assigned.
     */
    public List<BaseOverlayAction> actions;

    public OverlayActionGroup(Type type)
    {
        this.type = type;
    }
}
