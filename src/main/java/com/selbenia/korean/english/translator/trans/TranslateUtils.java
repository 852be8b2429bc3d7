/*
 * Translates text between two configured languages, either on the device with ML Kit or through
 * the online TransApi service, and reports the outcome to a TranslateResponse. translateText is
 * the entry point and chooses the path with AppUtils.shouldTranslateOffline. On the offline path
 * it builds a Translator, asks isNeedDownloadMode whether both language models are already on the
 * device, and passes that answer to translateOffline. On the online path it parses the JSON reply
 * with Gson and joins the translated segments.
 */
package com.selbenia.korean.english.translator.trans;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;
import com.selbenia.korean.english.translator.R;

import java.util.Set;
import java.util.StringJoiner;

import m.xz.universal.dialog.NetLoadingDialog;
import m.xz.universal.utils.AppUtils;

/**
 * Holds no fields; each call creates its own Translator or TransApi, so one instance can serve
 * several translations.
 */
public class TranslateUtils {
    //离线翻译用的是Google的MLKIT
    private void translateOffline(AppCompatActivity context, Translator mTranslator, String content, TranslateResponse transResult, boolean isNeedDownLoad) {
        // isNeedDownLoad comes from isNeedDownloadMode; true means a language model was missing or
        // the check failed, so the model is fetched behind a loading dialog before translating.
        if (isNeedDownLoad) {
            NetLoadingDialog netLoadingDialog = new NetLoadingDialog();
            // The user cannot dismiss the dialog, so it stays up until one of the download
            // listeners below closes it.
            netLoadingDialog.setDialogCancelable(false);
            netLoadingDialog.setMessage(context.getResources().getString(R.string.download_resource_hint));
            netLoadingDialog.show(context.getSupportFragmentManager());
            // Default DownloadConditions add no network or charging requirement. The Translator is
            // closed after every final outcome (translation success, translation failure or
            // download failure), so each instance serves a single translation.
            mTranslator.downloadModelIfNeeded(new DownloadConditions.Builder().build()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    if (netLoadingDialog != null) {
                        // dismissAllowingStateLoss lets the dialog close even if the activity
                        // saved its state while the download was running.
                        netLoadingDialog.dismissAllowingStateLoss();
                    }
                    mTranslator.translate(content)
                            .addOnSuccessListener(new OnSuccessListener<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    transResult.onSuccess(s);
                                    mTranslator.close();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Offline failures report an empty string rather than the exception
                            // message.
                            transResult.onError("");
                            mTranslator.close();
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (netLoadingDialog != null) {
                        netLoadingDialog.dismissAllowingStateLoss();
                    }
                    transResult.onError("");
                    mTranslator.close();
                }
            });
        } else {
            // Both models are already present, so the text is translated without showing a dialog.
            mTranslator.translate(content)
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String s) {
                            transResult.onSuccess(s);
                            mTranslator.close();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    transResult.onError("");
                    mTranslator.close();
                }
            });
        }
    }

    //要是有下面两个语言包，就翻译，没有就下载对应离线包
    private void isNeedDownloadMode(Context context, NeedDownloadListener needDownloadListener) {
        // Lists the translation models already on the device; every branch below gives the
        // listener one boolean, where true means a download is needed.
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class).addOnSuccessListener(new OnSuccessListener<Set<TranslateRemoteModel>>() {
            @Override
            public void onSuccess(Set<TranslateRemoteModel> models) {
                // A null or empty set means no models are present, so a download is needed.
                if (models != null && models.size() != 0) {
                    boolean is_from_lan_have = false, is_to_lan_have = false;
                    for (TranslateRemoteModel model : models) {
                        // Codes are compared ignoring case. For example, a set holding only the
                        // source-language model sets is_from_lan_have but not is_to_lan_have, so
                        // the result is true.
                        if (context.getString(R.string.trans_text_offline_from_lan_code).equalsIgnoreCase(model.getLanguage())) {
                            is_from_lan_have = true;
                        }
                        if (context.getString(R.string.trans_text_offine_to_lan_code).equalsIgnoreCase(model.getLanguage())) {
                            is_to_lan_have = true;
                        }
                    }
                    if (is_from_lan_have && is_to_lan_have) {//都 有 就不用下载
                        needDownloadListener.result(false);
                    } else {
                        needDownloadListener.result(true);
                    }
                } else {
                    needDownloadListener.result(true);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // If the model list cannot be read, a download is assumed; downloadModelIfNeeded
                // then fetches only what is missing.
                needDownloadListener.result(true);
            }
        });
    }


    public void translateText(AppCompatActivity context, String from_lan, String content, TranslateResponse transResult) {
        if (AppUtils.shouldTranslateOffline(context)) {
            String from_lan_code;
            String to_lan_code;
            // Only an exact match with from_lan_text keeps the configured direction; any other
            // from_lan value reverses source and target.
            if (from_lan.equals(context.getString(R.string.from_lan_text))) {
                from_lan_code = context.getString(R.string.trans_text_offline_from_lan_code);
                to_lan_code = context.getString(R.string.trans_text_offine_to_lan_code);
            } else {
                from_lan_code = context.getString(R.string.trans_text_offine_to_lan_code);
                to_lan_code = context.getString(R.string.trans_text_offline_from_lan_code);
            }
            TranslatorOptions.Builder optionsBuilder = new TranslatorOptions.Builder();
            optionsBuilder.setSourceLanguage(from_lan_code);
            optionsBuilder.setTargetLanguage(to_lan_code);
            // The client is created before the download check so the same instance can download
            // its model and then translate.
            Translator mTranslator = Translation.getClient(optionsBuilder.build());
            isNeedDownloadMode(context, new NeedDownloadListener() {
                @Override
                public void result(boolean isNeedDownload) {
                    translateOffline(context, mTranslator, content, transResult, isNeedDownload);
                }
            });
        } else {//在线翻译
            TransApi api = new TransApi("YOUR_APP_ID", "YOUR_SECRET_KEY");
            String from_lan_code;
            String to_lan_code;
            // Same direction rule as the offline path, but with the online language codes, which
            // are separate resource strings.
            if (from_lan.equals(context.getString(R.string.from_lan_text))) {
                from_lan_code = context.getString(R.string.trans_text_online_from_lan_code);
                to_lan_code = context.getString(R.string.trans_text_online_to_lan_code);
            } else {
                from_lan_code = context.getString(R.string.trans_text_online_to_lan_code);
                to_lan_code = context.getString(R.string.trans_text_online_from_lan_code);
            }
            api.getTransResult(content, from_lan_code, to_lan_code, context, new HttpGet.TransResult() {
                @Override
                public void onError(String error) {
                    transResult.onError(error);
                }

                @Override
                public void onSuccess(String json) {
                    try {
                        // Each segment is a line of the input, so they are joined with line breaks.
                        TransResult result = new Gson().fromJson(json, TransResult.class);
                        // s stays empty when the JSON parses to null or has no trans_result list,
                        // so such a reply still counts as success. For example, two segments with
                        // dst "Hi" and "There" give "Hi\nThere".
                        String s = "";
                        if (result != null && result.getTrans_result() != null) {
                            StringJoiner lines = new StringJoiner("\n");
                            for (TransResult.TransResultBean r : result.getTrans_result()) {
                                lines.add(r.getDst());
                            }
                            s = lines.toString();
                        }
                        transResult.onSuccess(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On a parse failure the raw JSON is passed as the error text, so the
                        // caller sees the service's reply.
                        transResult.onError(json);
                    }
                }
            });
        }
    }


    /**
     * Receives the outcome of translateText; onError may carry an empty string (offline) or the
     * raw reply (online parse failure).
     */
    public interface TranslateResponse {
        void onSuccess(String result);

        void onError(String error);
    }

    /**
     * Callback used by isNeedDownloadMode; result is true when the models must be downloaded
     * before translating.
     */
    public interface NeedDownloadListener {
        void result(boolean result);
    }

}
