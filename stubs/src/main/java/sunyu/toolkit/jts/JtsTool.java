package sunyu.toolkit.jts;

/**
 * Stand-in for the maker's geometry toolkit: only its singleton is used.
 */
public enum JtsTool {
    INSTANCT
}
