#version 150

// The descent's colour grade over the finished level image (see ColorGrading.Grade).
uniform sampler2D DiffuseSampler;
uniform float Cool;
uniform float Desat;
uniform float Saturation;
uniform float Tint;
uniform float Lift;
uniform float WarmKeep;
uniform float Depth;
uniform float Fade;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec3 c = texture(DiffuseSampler, texCoord).rgb;
    float luma = dot(c, vec3(0.299, 0.587, 0.114));
    c = mix(vec3(luma), c, Saturation);
    c = mix(c, vec3(luma), Desat);
    float warm = clamp(c.r - c.b, 0.0, 1.0) * WarmKeep;
    vec3 wash = c + vec3(-0.06, 0.0, 0.08) * Cool;
    c = mix(wash, c, warm);
    c = mix(c, c * vec3(0.92, 0.96, 1.04), Tint);
    c = c + Lift * (1.0 - c) * 0.25;
    c = mix(c, c * c, Depth * 0.5);
    c = mix(c, vec3(0.0), Fade);
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
