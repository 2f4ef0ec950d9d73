package ru.calrarel.sync;

/** Публичный мост к CeremonyClient для кода из других пакетов. */
public final class CeremonyHooks {
    private CeremonyHooks() {}

    /**
     * Any failure inside CeremonyClient comes back as null, so callers must handle null.
     */
    public static float[] pose(int bone) {
        try {
            return CeremonyClient.pose(bone);
        } catch (Throwable t) {
            return null;
        }
    }
}
