/*
 * Gates entry to the store behind a reseller PIN. The list of valid PIN/reseller pairs is fetched
 * asynchronously with Retrofit when the screen opens. The login button matches the typed PIN
 * against that list. On a match it starts MainActivity with the reseller name as the "reseller"
 * extra and closes itself. Until the fetch succeeds, every PIN is rejected.
 */
package com.dalvevel.myappstore;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.myappstore.data.ResellerPin;
import com.dalvevel.myappstore.network.ApiService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PinActivity extends AppCompatActivity {

    private EditText pinEditText;
    private Button loginButton;
    private List<ResellerPin> validPins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        pinEditText = findViewById(R.id.pinEditText);
        loginButton = findViewById(R.id.loginButton);

        // Fetch PINs on start
        fetchPins();

        loginButton.setOnClickListener(v -> {
            // Surrounding whitespace is trimmed, so " 1234 " matches "1234".
            String enteredPin = pinEditText.getText().toString().trim();
            String resellerName = validatePin(enteredPin);
            
            if (resellerName != null) {
                // Pass the reseller to MainActivity
                openStore(resellerName);
            } else {
                Toast.makeText(this, "PIN Errato", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchPins() {
        // Uses the same property-or-fallback base URL as the catalogue. Retrofit requires the base
        // URL to end with a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("store.base.url", "https://appstore.example/store/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService apiService = retrofit.create(ApiService.class);
        // enqueue runs the request off the main thread, and on Android the callbacks arrive on the
        // main thread, so validPins is assigned there.
        apiService.getPins().enqueue(new Callback<List<ResellerPin>>() {
            @Override
            public void onResponse(Call<List<ResellerPin>> call, Response<List<ResellerPin>> response) {
                // A non-2xx status or an empty body leaves validPins null.
                if (response.isSuccessful() && response.body() != null) {
                    validPins = response.body();
                } else {
                    Toast.makeText(PinActivity.this, "Errore caricamento PIN", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<ResellerPin>> call, Throwable t) {
                Toast.makeText(PinActivity.this, "Errore di connessione: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private String validatePin(String pin) {
        // Returns null both when nothing matches and when the list has not loaded yet. The first
        // pair whose PIN equals the input exactly wins.
        if (validPins == null) return null;
        for (ResellerPin p : validPins) {
            if (p.getPin().equals(pin)) {
                return p.getReseller();
            }
        }
        return null;
    }

    private void openStore(String resellerName) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("reseller", resellerName);
        startActivity(intent);
        // Removes this screen from the back stack, so Back from the store does not return to the
        // PIN prompt.
        finish();
    }
}
