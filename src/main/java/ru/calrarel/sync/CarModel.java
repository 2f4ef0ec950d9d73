/*
 * Builds a client model tree from the gzipped JSON resource named after a model id.
 */
package ru.calrarel.sync;

import net.minecraft.client.model.geom.ModelPart;

/** Загрузка модели машины из ресурсов /car/*.json.gz. Клиент-only. */
final class CarModel {
    private CarModel() {}

    static ModelPart bake(String name) {
        return FamiliarBB.bakeFile("/assets/calrarel_sync/car/" + name + ".json.gz");
    }
}
