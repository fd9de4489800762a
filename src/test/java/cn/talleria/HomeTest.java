package cn.talleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talleria.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void withoutTokenHomeOpensTheActivationGate() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertNotNull(home.<LinearLayout>findViewById(R.id.activation_content));
        assertNotNull(home.<EditText>findViewById(R.id.activation_code));
        assertNotNull(home.<TextView>findViewById(R.id.code_label));
        assertNotNull(home.<LinearLayout>findViewById(R.id.direct_actions));
        assertNotNull(home.<LinearLayout>findViewById(R.id.direct_options));
        assertEquals("请输入6位数字激活码",
                home.<TextView>findViewById(R.id.direct_status).getText().toString());
    }
}
