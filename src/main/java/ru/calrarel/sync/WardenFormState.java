package ru.calrarel.sync;

/** Данные Облика на рендер-стейте: смещение тела и флаг скина. */
public interface WardenFormState {
    /**
     * Implemented by GhostStateMixin on living render states, next to GhostState.
     */
    float calrarel$bodyOffset();
    void calrarel$setBodyOffset(float v);
    boolean calrarel$formSkin();
    void calrarel$setFormSkin(boolean v);
}
