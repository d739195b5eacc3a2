/*
 * For a positive uid, closes the book in the Python module if it is loaded, resets the open uid to
 * 0 and deletes that uid's book directory; otherwise does nothing.
 */
package app.backup;

import java.util.concurrent.Callable;

public final class BookOpenCallable implements Callable {
    public final int uid;

    public BookOpenCallable(int uid) {
        this.uid = uid;
    }

    @Override
    public Object call() {
        if (uid > 0) {
            if (PythonEngine.pyModule != null) PythonEngine.pyModule.callAttr("close_book");
            PythonEngine.openUid = 0;
            PythonEngine.deleteRecursively(PythonEngine.bookDir(uid));
        }
        return null;
    }
}
