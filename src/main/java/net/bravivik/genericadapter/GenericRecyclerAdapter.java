package net.bravivik.genericadapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastinelib.X509Certificate2;
import ir.co.quaberex.dastinemodule.views.CertItem;

import java.util.ArrayList;

/**
 * Adapter over a list of Section, where each Section's type picks the row view and its data is
 * bound into it. Methods are synchronized so list edits and reads on the adapter do not
 * interleave.
 */
public class GenericRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected ArrayList<Section> sections;

    private Providers.CertItemProvider certItemProvider;

    public static class CertItemHolder extends RecyclerView.ViewHolder {
        CertItem view;

        CertItemHolder(CertItem itemView) {
            super(itemView);
            this.view = itemView;
        }
    }


    public GenericRecyclerAdapter() {
        this(new ArrayList<>());
    }

    public GenericRecyclerAdapter(ArrayList<Section> sections) {
        this.sections = sections;
    }

    /**
     * The list is stored as given, not copied. Later changes made by the caller appear without a
     * notify call.
     */
    public synchronized void setSections(ArrayList<Section> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    /****
     * Add the given sections to the end of sections and notify dataSetChanged
     * @param elements is an ArrayList<Section>
     */
    public synchronized void addSections(ArrayList<Section> elements) {
        sections.addAll(elements);
        notifyDataSetChanged();
    }

    /****
     * Set the item at "position" and notify the data item changed on that position
     * @param item
     * @param position is the index # we want to set the Section
     */
    public synchronized void setSection(Section item, int position) {
        this.sections.set(position, item);
        notifyItemChanged(position);
    }

    /****
     * Add the given item to the sections at "position" and notify itemRangeInserted
     * @param item
     * @param position is the index # we want to set the Section
     */
    public synchronized void addSection(Section item, int position) {
        // position must be between 0 and size inclusive, or ArrayList throws
        // IndexOutOfBoundsException.
        sections.add(position, item);
        notifyItemRangeInserted(position, 1);
    }

    public synchronized void addSection(Section item) {
        sections.add(item);
        notifyItemInserted(sections.size() - 1);
    }

    public synchronized void clearData() {
        this.sections.clear();
        notifyDataSetChanged();
    }

    /****
     * Remove every Section that has the type of "type", then notify DataSetChanged once.
     * @param type is SectionType that will be deleted
     */
    public synchronized void clearSectionsWithType(SectionType type) {
        // Builds a new list rather than removing in place, so a list handed in by the caller is
        // left unchanged.
        ArrayList<Section> newArray = new ArrayList<>();
        for (Section section : sections) {
            if (section.getType() != type)
                newArray.add(section);
        }
        this.sections = newArray;
        notifyDataSetChanged();
    }

    @Override
    public synchronized int getItemViewType(int position) {
        // Out-of-range positions map to -1, which fromValue turns into null.
        if (this.sections == null || this.sections.size() < 0 || position >= this.sections.size())
            return -1;

        return this.sections.get(position).getType().getValue();
    }


    /****
     * Creates the ViewHolder based on the different types.
     * @param viewGroup the parent the created view will be attached to
     * @param viewType depending on the view Type that will be created differently.
     * @return {@link RecyclerView.ViewHolder}
     */
    @Override
    public synchronized RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (SectionType.fromValue(viewType)) {
            case CertItem: {
                // A provider, when set, supplies the row. Otherwise a CertItem without a click
                // callback is used.
                holder = new CertItemHolder(certItemProvider != null ?
                        certItemProvider.provide(viewGroup.getContext()) : new CertItem(viewGroup.getContext())
                );
            } break;
            // Unknown view types give a null holder.
            default: holder = null;
        }
        return holder;
    }

    @Override
    public synchronized void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        if (position < 0 || position >= sections.size())
            return;

        Section currentSection = sections.get(position);

        switch (SectionType.fromValue(type)) {
            case CertItem: {
                CertItem certItem = ((CertItemHolder)holder).view;
                // Data is cast to X509Certificate2, so a CertItem section holding anything else
                // throws ClassCastException.
                certItem.onBind((X509Certificate2) currentSection.getData(), position, currentSection.getExtraObject());
            } break;
        }
    }

    @Override
    public synchronized int getItemCount() {
        return sections.size();
    }

    /**
     * Affects only holders created afterwards. Existing rows keep their view.
     */
    public void setCertItemProvider(Providers.CertItemProvider provider) {
        this.certItemProvider = provider;
    }
}
