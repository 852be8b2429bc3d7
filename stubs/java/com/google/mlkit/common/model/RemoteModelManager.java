// Stand-in: ML Kit's RemoteModelManager. A translation model is a language of the shared glossary
// (glossary.Glossary); downloading one marks it in the app's no-backup files, so the state lasts
// like a real download and getDownloadedModels lists it.
package com.google.mlkit.common.model;

import android.app.ActivityThread;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.translate.TranslateRemoteModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class RemoteModelManager {
    private static final RemoteModelManager INSTANCE = new RemoteModelManager();

    public static RemoteModelManager getInstance() {
        return INSTANCE;
    }

    public Task<Void> download(TranslateRemoteModel model, DownloadConditions conditions) {
        File dir = modelDir();
        try {
            dir.mkdirs();
            new FileOutputStream(new File(dir, model.getLanguage())).close();
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> isModelDownloaded(TranslateRemoteModel model) {
        return Tasks.forResult(new File(modelDir(), model.getLanguage()).isFile());
    }

    @SuppressWarnings("unchecked")
    public <T> Task<Set<T>> getDownloadedModels(Class<T> type) {
        Set<T> models = new HashSet<>();
        String[] languages = modelDir().list();
        if (languages != null) {
            for (String language : languages) {
                models.add((T) new TranslateRemoteModel.Builder(language).build());
            }
        }
        return Tasks.forResult(models);
    }

    private static File modelDir() {
        return new File(ActivityThread.currentApplication().getNoBackupFilesDir(), "mlkit_translate");
    }
}
