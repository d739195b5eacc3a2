package app.backup;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // kind selects the thread name; the ledger thread gets a 16 MB stack
        return switch (kind) {
            // Any kind outside 0 to 2 gets a thread named "sync".
            case 0 -> new Thread(r, "api-reset");
            // The stack size is only a hint that the VM may ignore.
            case 1 -> new Thread(null, r, "ledger", 16L * 1024L * 1024L);
            case 2 -> new Thread(r, "shell");
            default -> new Thread(r, "sync");
        };
    }
}
