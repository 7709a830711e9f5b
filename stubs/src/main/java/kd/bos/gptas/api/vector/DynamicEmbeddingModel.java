// Stand-in for the platform's embedding model as the vector service takes it.
package kd.bos.gptas.api.vector;

public class DynamicEmbeddingModel {
    private final EmbeddingModel model;

    private DynamicEmbeddingModel(EmbeddingModel model) {
        this.model = model;
    }

    public static DynamicEmbeddingModel getByEmbeddingModel(EmbeddingModel model) {
        return new DynamicEmbeddingModel(model);
    }

    @Override
    public String toString() {
        return String.valueOf(model);
    }
}
