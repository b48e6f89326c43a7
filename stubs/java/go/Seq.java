package go;

/** Stand-in for the gomobile bridge: keeps the context that the engine stand-in may use. */
public abstract class Seq {
    public static Object context;

    public static void setContext(Object context) {
        Seq.context = context;
    }
}
