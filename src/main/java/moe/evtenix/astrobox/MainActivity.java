package moe.evtenix.astrobox;

public final class MainActivity extends WryActivity {
}
