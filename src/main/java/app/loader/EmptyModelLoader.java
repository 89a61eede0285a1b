/*
 * Serves a model as its own data. The loader accepts every model, and its fetcher hands the model
 * straight back under a key built from the model. The loader and its factory are each shared as
 * one instance, returned through unchecked casts from getInstance. The factory's build ignores the
 * multi-factory and returns the shared loader.
 */
package app.loader;

import androidx.annotation.NonNull;

import app.cache.key.ObjectKey;
import app.load.DataSource;
import app.load.Options;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

public class EmptyModelLoader<Model> implements ModelLoader<Model, Model> {
    /**
     * One instance serves every type parameter; the loader has no fields, so no per-type state
     * exists.
     */
    private static final EmptyModelLoader<?> INSTANCE = new EmptyModelLoader<>();

    @Deprecated
    public EmptyModelLoader() {
    }

    public static class EmptyModelLoaderFactory<Model> implements ModelLoaderFactory<Model, Model> {
        private static final EmptyModelLoaderFactory<?> INSTANCE = new EmptyModelLoaderFactory<>();

        @Deprecated
        public EmptyModelLoaderFactory() {
        }

        public static <T> EmptyModelLoaderFactory<T> getInstance() {
            return (EmptyModelLoaderFactory<T>) INSTANCE;
        }

        @Override
        @NonNull
        public ModelLoader<Model, Model> build(MultiModelLoaderFactory multiFactory) {
            return EmptyModelLoader.getInstance();
        }
    }

    private static class EmptyModelFetcher<Model> implements DataFetcher<Model> {
        private final Model model;

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        EmptyModelFetcher(Model model) {
            this.model = model;
        }

        @Override
        @NonNull
        public Class<Model> getDataClass() {
            // Reports the model's runtime class, so a subclass instance reports the subclass.
            return (Class<Model>) this.model.getClass();
        }

        @Override
        @NonNull
        public DataSource getDataSource() {
            // Results are marked as local data.
            return DataSource.LOCAL;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Model> callback) {
            // Delivers the model at once inside loadData, so cancel and cleanup have nothing to
            // do.
            callback.onDataReady(this.model);
        }
    }

    public static <T> EmptyModelLoader<T> getInstance() {
        return (EmptyModelLoader<T>) INSTANCE;
    }

    @Override
    public LoadData<Model> buildLoadData(@NonNull Model model, int width, int height, @NonNull Options options) {
        // Width, height and options are ignored; the cache key and the fetcher both come from the
        // model alone.
        return new LoadData<>(new ObjectKey(model), new EmptyModelFetcher<>(model));
    }

    @Override
    public boolean handles(@NonNull Model model) {
        // Accepts every model, so this loader always claims the input.
        return true;
    }
}
