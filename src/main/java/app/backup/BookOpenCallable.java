package app.backup;

import java.util.concurrent.Callable;

public final class BookOpenCallable implements Callable {
    public final int chapter;

    public BookOpenCallable(int chapter) {
        this.chapter = chapter;
    }

    @Override
    public Object call() {
        int chapterUid = chapter;
        // Zero or negative uids do nothing. The book is closed in the engine and openUid cleared
        // before its directory is deleted.
        if (chapterUid > 0) {
            if (PythonEngine.pyModule != null) PythonEngine.pyModule.callAttr("close_book");
            PythonEngine.openUid = 0;
            PythonEngine.deleteRecursively(PythonEngine.bookDir(chapterUid));
        }
        return null;
    }
}
