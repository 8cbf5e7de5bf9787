/*
 * Static helpers: two no-argument methods that return at once, and two factories that each build a
 * java.nio.file exception from one string.
 */
package androidx.tracing;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m() {
        return;
    }

    public static /* synthetic */ void m$1() {
        return;
    }

    /**
     * The string becomes the exception's file name, not its reason text.
     */
    public static /* synthetic */ FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    public static /* synthetic */ FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }
}
