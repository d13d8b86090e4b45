/*
 * List adapter for the premium features screen, where each row shows a product's label,
 * description and a button. Ordinary products get a purchase button that reports the row position
 * to the PurchaseClickListener. Purchased products are restyled as purchased and their button made
 * unclickable. ContactUsProduct rows instead get a button that opens an email compose intent. Only
 * rows for unpurchased products are enabled, and contact rows are always disabled.
 */
package valnorel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.voxsun.www.R;

public class PremiumFeaturesAdapter extends ArrayAdapter<Product> {
    private PurchaseClickListener listener;

    public PremiumFeaturesAdapter(Context context, ProductView callback, Product[] objects,
                                  PurchaseClickListener listener) {
        super(context, R.layout.premium_features_list_item, objects);
        this.listener = listener;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // A purchased product's row is disabled, so list item clicks on it are ignored.
        return !getItem(position).isPurchased();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows already carry a ViewHolder tag, so only new rows are inflated and looked
        // up; bindView rebinds every row either way.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.premium_features_list_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.catalogItemName);
            holder.button = (Button) convertView.findViewById(R.id.catalogItemPurchaseButton);
            holder.description = (TextView) convertView.findViewById(R.id.catalogItemDesc);
            convertView.setTag(holder);
        }

        bindView(convertView, position);

        return convertView;
    }

    private void bindView(View view, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        boolean enabled;

        Product product = getItem(position);
        // SelectClickListener reads this tag back as the adapter position; a recycled row gets
        // the position it now shows.
        holder.button.setTag(position);

        if (product instanceof ContactUsProduct) {
            holder.title.setText(getContext().getString(R.string.contact_us_label));
            holder.description.setText(product.getDescription(getContext()));
            holder.button.setText(getContext().getString(R.string.send_email_label));
            holder.button.setOnClickListener(new ContactUsClickListener());
            enabled = false;
        } else {
            // Ordinary rows are enabled only while unpurchased, matching isEnabled.
            enabled = isEnabled(position);
            holder.title.setText(product.getLabel(getContext()));
            holder.button.setText(getContext().getString(R.string.label_purchase));
            holder.button.setOnClickListener(new SelectClickListener());
            holder.description.setText(product.getDescription(getContext()));

            if (product.isPurchased()) {
                // The SelectClickListener set above stays attached, but styleAsPurchased makes the
                // button unclickable.
                styleAsPurchased(holder);
            }
        }

        // This toggles the row view; the button keeps whatever listener and clickability were set
        // above.
        view.setEnabled(enabled);
    }

    private void styleAsPurchased(ViewHolder holder) {
        Button button = holder.button;
        button.setBackgroundResource(R.drawable.custom_button_with_stroke);
        // mutate gives this button its own drawable state, so the stroke change does not leak to
        // other views that share the background resource.
        GradientDrawable gradientDrawable = (GradientDrawable) button.getBackground().mutate();
        // The stroke width is in pixels.
        gradientDrawable.setStroke(3, ThemeColorResolver.getInstance().getColor(R.color.purchased_product_stroke_color));
        button.setText(getContext().getString(R.string.label_purchased));
        button.setTextColor(ThemeColorResolver.getInstance().getColor(R.color.purchased_product_color));
        holder.button.setClickable(false);
    }

    /**
     * Cached child views of a row, kept as the row's tag so getView can skip repeated findViewById
     * calls.
     */
    static class ViewHolder {
        private TextView title;
        private Button button;
        private TextView description;
    }

    class SelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            listener.onPurchaseClicked(position);
        }
    }

    class ContactUsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // NEW_TASK lets the intent start from the adapter's context even when that context is
            // not an Activity.
            Intent emailIntent = new Intent("android.intent.action.SEND_MULTIPLE");
            emailIntent.setType("text/plain");
            emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@vendor.example"});
            emailIntent.putExtra("android.intent.extra.SUBJECT", "Need to restore my Premium Features");
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // With no app able to handle the intent, the click does nothing.
            try {
                getContext().startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                // ignore no email client
            }

        }
    }

    public interface PurchaseClickListener {
        void onPurchaseClicked(int position);
    }
}
