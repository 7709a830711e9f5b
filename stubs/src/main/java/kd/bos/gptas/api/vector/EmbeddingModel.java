// Stand-in for the platform's embedding models: none can be had here, so no model is known.
package kd.bos.gptas.api.vector;

public enum EmbeddingModel {
}
