// Stand-in for gomobile's go.Seq, which hands the Android context to the Go engine.
package go;

public abstract class Seq {
    private static Object context;

    public static void setContext(Object context) {
        Seq.context = context;
    }
}
