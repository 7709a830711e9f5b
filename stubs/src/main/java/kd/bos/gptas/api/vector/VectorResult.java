// Stand-in for the platform's hit of a vector search: the chunk found.
package kd.bos.gptas.api.vector;

public class VectorResult {
    private Chunk chunk;

    public Chunk getChunk() {
        return chunk;
    }
}
