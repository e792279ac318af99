// Stand-in for NeoForge's AttachmentHolder: a base class holding the attachment map for IAttachmentHolder.
package net.neoforged.neoforge.attachment;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    @Override
    public Map<AttachmentType<?>, Object> attachmentMap() { return attachments; }
}
