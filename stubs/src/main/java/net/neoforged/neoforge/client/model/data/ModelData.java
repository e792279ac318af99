// Stand-in (skeleton, to be filled): net.neoforged.neoforge.client.model.data.ModelData.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
}
