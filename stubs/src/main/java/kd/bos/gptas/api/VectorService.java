// Stand-in for the platform's vector search: embedding and vector services can't be had here; each search is printed and finds nothing.
package kd.bos.gptas.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.host.Session;
import kd.bos.orm.query.QFilter;

public class VectorService {
    private final DynamicEmbeddingModel model;

    private VectorService(DynamicEmbeddingModel model) {
        this.model = model;
    }

    public static VectorService create(DynamicEmbeddingModel model) {
        return new VectorService(model);
    }

    public List<VectorResult> search(List<String> entities, List<QFilter> filters, String input, int topK) {
        if (Session.current() != null) {
            Session.current().print("[vector] search " + model + " " + entities + " top " + topK + ": " + input);
        }
        return new ArrayList<>();
    }
}
