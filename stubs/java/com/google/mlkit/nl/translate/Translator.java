// Stand-in: ML Kit's on-device Translator. It translates with the shared glossary
// (glossary.Glossary) once both languages' models are downloaded, and fails before that.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;

import glossary.Glossary;

public class Translator {
    private final TranslatorOptions options;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        RemoteModelManager manager = RemoteModelManager.getInstance();
        return Tasks.whenAll(manager.download(model(options.sourceLanguage), conditions),
                manager.download(model(options.targetLanguage), conditions));
    }

    public Task<String> translate(String text) {
        RemoteModelManager manager = RemoteModelManager.getInstance();
        if (!manager.isModelDownloaded(model(options.sourceLanguage)).getResult()
                || !manager.isModelDownloaded(model(options.targetLanguage)).getResult()) {
            return Tasks.forException(new IllegalStateException("translation model not downloaded"));
        }
        return Tasks.forResult(Glossary.translate(text, options.sourceLanguage, options.targetLanguage));
    }

    /**
     * Does nothing in this stub, whereas ML Kit's close releases the translator's resources.
     */
    public void close() {
    }

    private static TranslateRemoteModel model(String language) {
        return new TranslateRemoteModel.Builder(language).build();
    }
}
