package ru.calrarel.sync;

/** Состояние фамильяра: его id. */
public interface FamState {
    /**
     * Getter/setter pair for the familiar id on the implementing object.
     */
    int calrarel$fam();
    void calrarel$setFam(int id);
}
