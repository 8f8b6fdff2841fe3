package ru.brarovel.bestcook;

import android.app.Application;

import com.vk.sdk.VKSdk;

import org.solovyev.android.checkout.Billing;

public class BestCook extends Application {
    private static BestCook instance;

    // Реклама показывается, пока покупка не скажет обратное
    private Boolean adsActive = true;

    private final Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            // Публичный ключ приложения в Google Play здесь не хранится
            return "PLACEHOLDER_PUBLIC_KEY";
        }
    });

    public static BestCook get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        VKSdk.initialize(this);
    }

    public Billing getBilling() {
        return billing;
    }

    public Boolean getAdsActive() {
        return adsActive;
    }

    public void setAdsActive(Boolean adsActive) {
        this.adsActive = adsActive;
    }
}
