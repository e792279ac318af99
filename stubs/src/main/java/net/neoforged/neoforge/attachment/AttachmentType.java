// Stand-in (skeleton, to be filled): net.neoforged.neoforge.attachment.AttachmentType.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
