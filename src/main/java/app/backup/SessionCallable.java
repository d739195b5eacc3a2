/*
 * Python-engine task chosen by kind. Kind 0 returns the engine status string, which
 * BridgeActionRunnable parses for the pending count; every other kind calls mark_login_needed when
 * the module is loaded and returns null.
 */
package app.backup;

import java.util.concurrent.Callable;

public final class SessionCallable implements Callable {
    public final int kind;

    public SessionCallable(int kind) {
        this.kind = kind;
    }

    @Override
    public Object call() {
        switch (kind) {
            case 0:
                return PythonEngine.status();
            case 1:
                if (PythonEngine.pyModule != null) PythonEngine.pyModule.callAttr("mark_login_needed");
                return null;
            case 2:
                if (PythonEngine.pyModule != null) PythonEngine.pyModule.callAttr("mark_login_needed");
                return null;
            default:
                if (PythonEngine.pyModule != null) PythonEngine.pyModule.callAttr("mark_login_needed");
                return null;
        }
    }
}
